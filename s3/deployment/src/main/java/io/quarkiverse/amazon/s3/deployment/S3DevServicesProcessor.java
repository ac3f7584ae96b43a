/*
 * Asks the emulated AWS stack for S3: once the stack runs, the configured buckets are created in
 * it, and the S3 clients are pointed at it with static credentials.
 */
package io.quarkiverse.amazon.s3.deployment;

import io.quarkiverse.amazon.common.deployment.spi.AwsStackContainer;
import io.quarkiverse.amazon.common.deployment.spi.DevServicesAwsClientTarget;
import io.quarkiverse.amazon.common.deployment.spi.DevServicesAwsStackProviderBuildItem;
import io.quarkus.deployment.annotations.BuildStep;

import java.util.List;
import java.util.Map;

import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.BucketAlreadyOwnedByYouException;

public class S3DevServicesProcessor {

    @BuildStep
    DevServicesAwsStackProviderBuildItem devServices(S3BuildTimeConfig config) {
        List<String> buckets = config.devservices().buckets().orElse(List.of());
        return new DevServicesAwsStackProviderBuildItem("s3", config.devservices(),
                (ignored, stack) -> createBuckets(buckets, stack),
                new DevServicesAwsClientTarget("quarkus.s3", "quarkus.s3",
                        Map.of("quarkus.s3.aws.credentials.type", "static"))::configuration);
    }

    private static void createBuckets(List<String> buckets, AwsStackContainer stack) {
        if (buckets.isEmpty()) {
            return;
        }
        try (S3Client client = stack.configure(S3Client.builder())
                .httpClientBuilder(stack.provisioningHttpClient(UrlConnectionHttpClient.builder()))
                .build()) {
            for (String bucket : buckets) {
                // A joined shared stack may already hold the bucket.
                try {
                    client.createBucket(request -> request.bucket(bucket));
                } catch (BucketAlreadyOwnedByYouException exists) {
                }
            }
        }
    }
}

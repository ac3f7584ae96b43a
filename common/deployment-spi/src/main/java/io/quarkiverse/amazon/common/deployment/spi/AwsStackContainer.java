package io.quarkiverse.amazon.common.deployment.spi;

import java.net.URI;
import java.util.Map;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.client.builder.AwsClientBuilder;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.regions.Region;

/**
 * Endpoint, region and credentials that clients need to reach the stack.
 */
public interface AwsStackContainer {

    URI getEndpoint();

    String getRegion();

    String getAccessKey();

    String getSecretKey();

    /**
     * SDK properties, relative to a client's transport prefix.
     */
    Map<String, String> sdkProperties();

    /**
     * Adds the transport properties clients under {@code prefix} need to reach the stack.
     */
    void addTransportProperties(Map<String, String> properties, String prefix);

    /**
     * Wraps an HTTP client builder so that provisioning clients can reach the stack.
     */
    SdkHttpClient.Builder<?> provisioningHttpClient(SdkHttpClient.Builder<?> builder);

    /**
     * Points an SDK client builder at the stack's endpoint, region and credentials.
     */
    default <B extends AwsClientBuilder<B, ?>> B configure(B builder) {
        return builder.endpointOverride(getEndpoint())
                .region(Region.of(getRegion()))
                .credentialsProvider(StaticCredentialsProvider.create(
                        AwsBasicCredentials.create(getAccessKey(), getSecretKey())));
    }

}

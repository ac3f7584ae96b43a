/*
 * Applies the region, credentials and endpoint settings of an AWS client configuration to an SDK
 * client builder. The client's own settings come first and the defaults fill what they leave unset.
 */
package io.quarkiverse.amazon.common.runtime;

import io.quarkiverse.amazon.common.runtime.AmazonClientConfig.AwsConfig;
import io.quarkiverse.amazon.common.runtime.AmazonClientConfig.CredentialsConfig;
import io.quarkiverse.amazon.common.runtime.AmazonClientConfig.SdkConfig;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.client.builder.AwsClientBuilder;
import software.amazon.awssdk.regions.Region;

public final class AmazonClientCommonRecorder {

    /**
     * Only static methods; no instances.
     */
    private AmazonClientCommonRecorder() {
    }

    /**
     * The client's own config wins each setting, and defaults fill only what it leaves empty.
     */
    public static void initAwsClient(AwsClientBuilder<?, ?> builder, String extension, String clientName,
            AwsConfig defaults, AwsConfig config) {
        // When neither config nor defaults name a region, the builder's region is left as the SDK
        // would choose it.
        config.region().or(defaults::region).map(Region::of).ifPresent(builder::region);
        // A credentials group absent from both configs becomes null and is handled like DEFAULT.
        CredentialsConfig credentials = config.credentials().or(defaults::credentials).orElse(null);
        if (credentials == null || credentials.type() == AwsCredentialsProviderType.DEFAULT) {
            // Covers both the null case above and an explicit DEFAULT type.
            builder.credentialsProvider(DefaultCredentialsProvider.builder().build());
        } else if (credentials.type() == AwsCredentialsProviderType.STATIC) {
            // STATIC needs both keys; if either is missing, orElseThrow raises
            // NoSuchElementException while the client is built.
            builder.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(
                    credentials.staticProvider().accessKeyId().orElseThrow(),
                    credentials.staticProvider().secretAccessKey().orElseThrow())));
        } else {
            // Any other type, such as CUSTOM, fails here, and the message names the client's own
            // config key.
            throw new RuntimeConfigurationError("quarkus." + clientName + ".aws.credentials.type "
                    + credentials.type() + " is not supported by the " + extension + " client.");
        }
    }

    public static void initSdkClientEndpoint(AwsClientBuilder<?, ?> builder, String extension, String clientName,
            SdkConfig defaults, SdkConfig config) {
        // Same precedence as the region: client value first, then the default, else nothing is
        // set.
        config.endpointOverride().or(defaults::endpointOverride).ifPresent(builder::endpointOverride);
    }
}

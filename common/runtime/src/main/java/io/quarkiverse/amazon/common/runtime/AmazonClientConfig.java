/*
 * Settings of one AWS client: its AWS region and credentials under <prefix>.aws and its SDK
 * settings, such as the endpoint override, directly under <prefix>.
 */
package io.quarkiverse.amazon.common.runtime;

import io.smallrye.config.WithDefault;
import io.smallrye.config.WithParentName;

import java.net.URI;
import java.time.Duration;
import java.util.Optional;

public interface AmazonClientConfig {

    AwsConfig aws();

    @WithParentName
    SdkConfig sdk();

    interface AwsConfig {
        Optional<String> region();

        Optional<CredentialsConfig> credentials();
    }

    interface CredentialsConfig {
        @WithDefault("default")
        AwsCredentialsProviderType type();

        StaticProviderConfig staticProvider();
    }

    interface StaticProviderConfig {
        Optional<String> accessKeyId();

        Optional<String> secretAccessKey();
    }

    interface SdkConfig {
        Optional<URI> endpointOverride();

        Optional<Duration> apiCallTimeout();

        Optional<Duration> apiCallAttemptTimeout();
    }
}

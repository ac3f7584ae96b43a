/*
 * Configures AWS SDK sync clients for use inside config sources, where CDI is unavailable.
 * configBuilder builds a standalone SmallRye config builder from a ConfigSourceContext. configure
 * then applies AWS, endpoint, timeout and sync-transport settings to an SDK client builder, and
 * turns any setup failure into a configuration error.
 */
package io.quarkiverse.amazon.common.runtime;

import io.quarkus.runtime.RuntimeValue;
import io.smallrye.config.ConfigSourceContext;
import io.smallrye.config.SmallRyeConfigBuilder;

import java.util.ArrayList;
import java.util.Collections;

import software.amazon.awssdk.awscore.client.builder.AwsClientBuilder;
import software.amazon.awssdk.awscore.client.builder.AwsSyncClientBuilder;

public final class AwsConfigSourceClient {

    private AwsConfigSourceClient() {
    }

    public static SmallRyeConfigBuilder configBuilder(ConfigSourceContext context) {
        // The builder receives the context's profiles in reverse order.
        var profiles = new ArrayList<>(context.getProfiles());
        // The list is reversed on a copy, so the context's own profile list is left untouched.
        Collections.reverse(profiles);

        // Setting withValidateUnknown to false stops the builder from rejecting properties that no
        // mapping declares.
        return new SmallRyeConfigBuilder()
                .withProfiles(profiles)
                .withSources(new ConfigSourceContext.ConfigSourceContextConfigSource(context))
                .withSources(context.getConfigSources())
                .withValidateUnknown(false);
    }

    public static <B extends AwsClientBuilder<B, C> & AwsSyncClientBuilder<B, C>, C> void configure(
            B builder, String service, AmazonClientConfig client, SyncHttpClientConfig transport,
            ConfigSourceContext context) {
        // CUSTOM requires CDI, unavailable to config sources.
        if (client.aws().credentials().filter(credentials -> credentials.type() == AwsCredentialsProviderType.CUSTOM)
                .isPresent()) {
            // For service "s3" the message names quarkus.s3.aws.credentials.type=custom.
            throw new RuntimeConfigurationError("quarkus." + service + ".aws.credentials.type=custom requires CDI, "
                    + "which is not available to config sources.");
        }

        // The CUSTOM check sits outside this try, so its message reaches the caller intact, while
        // any RuntimeException thrown below is replaced by the generic error.
        try {
            AmazonClientCommonRecorder.initAwsClient(builder, service, service, client.aws(), client.aws());
            AmazonClientCommonRecorder.initSdkClientEndpoint(builder, service, service, client.sdk(), client.sdk());
            builder.overrideConfiguration(overrides -> {
                client.sdk().apiCallTimeout().ifPresent(overrides::apiCallTimeout);
                client.sdk().apiCallAttemptTimeout().ifPresent(overrides::apiCallAttemptTimeout);
            });
            builder.httpClientBuilder(new AmazonClientUrlConnectionTransportRecorder()
                    .configureSync(service, new RuntimeValue<>(transport)).getValue());
        } catch (RuntimeException failure) {
            // Only the failure's simple class name is kept, e.g. "[IllegalStateException]".
            throw new RuntimeConfigurationError("Unable to configure quarkus." + service + " bootstrap client ["
                    + failure.getClass().getSimpleName() + "]; check AWS, API timeout and sync-client settings.");
        }
    }
}

/*
 * Holds the build-time settings shared by dev-services configurations for an emulated AWS stack,
 * such as its container image, startup scripts and extra container environment. resolvedImageName
 * turns the optional image into a required one, and subinterfaces such as the Floci config
 * override it to supply a default.
 */
package io.quarkiverse.amazon.common.runtime;

import io.quarkus.runtime.annotations.ConfigDocIgnore;
import io.quarkus.runtime.annotations.ConfigDocMapKey;

import java.util.Map;
import java.util.Optional;

public interface AwsStackDevServicesBuildTimeConfig {

    Optional<String> imageName();

    @ConfigDocIgnore
    default String resolvedImageName() {
        // With no image configured, this default fails as soon as it is called.
        return imageName().orElseThrow(() -> new IllegalStateException("No container image configured"));
    }

    Optional<Boolean> enabled();

    Optional<Boolean> shared();

    String serviceName();

    Optional<String> initScriptsFolder();

    Optional<String> initScriptsClasspath();

    Optional<String> initCompletionMsg();

    /**
     * Configurations for additional services, keyed by service name.
     */
    @ConfigDocMapKey("service-name")
    Map<String, DevServicesBuildTimeConfig> additionalServices();

    /**
     * Container properties, keyed by environment variable name.
     */
    @ConfigDocMapKey("environment-variable-name")
    Map<String, String> containerProperties();

    Optional<Integer> port();
}

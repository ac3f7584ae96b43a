/*
 * Binds the Floci emulator's dev-services settings under quarkus.aws.devservices.floci, fixed at
 * build time, with a default service name and an image chosen when none is set.
 */
package io.quarkiverse.amazon.common.runtime;

import io.quarkus.runtime.annotations.ConfigDocDefault;
import io.quarkus.runtime.annotations.ConfigPhase;
import io.quarkus.runtime.annotations.ConfigRoot;
import io.smallrye.config.ConfigMapping;
import io.smallrye.config.WithDefault;

import java.util.Optional;

@ConfigMapping(prefix = "quarkus.aws.devservices.floci")
@ConfigRoot(phase = ConfigPhase.BUILD_AND_RUN_TIME_FIXED)
public interface FlociDevServicesBuildTimeConfig extends AwsStackDevServicesBuildTimeConfig {

    /**
     * ConfigDocDefault only documents this value; the fallback itself comes from
     * resolvedImageName.
     */
    @ConfigDocDefault("floci/floci:latest")
    @Override
    Optional<String> imageName();

    @Override
    default String resolvedImageName() {
        // A set init-script folder or classpath selects the compat tag.
        return imageName().orElseGet(() -> (initScriptsFolder().isPresent()
                || initScriptsClasspath().isPresent()) ? "floci/floci:latest-compat"
                        : "floci/floci:latest");
    }

    @WithDefault("floci")
    @Override
    String serviceName();
}

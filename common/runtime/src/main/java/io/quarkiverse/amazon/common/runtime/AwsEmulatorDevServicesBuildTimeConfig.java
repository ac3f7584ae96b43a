/*
 * Binds the AWS emulator's dev-services settings under quarkus.aws.devservices.aws-emulator, fixed
 * at build time.
 */
package io.quarkiverse.amazon.common.runtime;

import io.quarkus.runtime.annotations.ConfigPhase;
import io.quarkus.runtime.annotations.ConfigRoot;
import io.smallrye.config.ConfigMapping;
import io.smallrye.config.WithDefault;

@ConfigMapping(prefix = "quarkus.aws.devservices.aws-emulator")
@ConfigRoot(phase = ConfigPhase.BUILD_AND_RUN_TIME_FIXED)
public interface AwsEmulatorDevServicesBuildTimeConfig extends AwsStackDevServicesBuildTimeConfig {

    /**
     * The emulator version built into a local image when no image-name is set.
     */
    @WithDefault("1.0.0")
    String buildVersion();

    @WithDefault("aws-emulator")
    @Override
    String serviceName();
}

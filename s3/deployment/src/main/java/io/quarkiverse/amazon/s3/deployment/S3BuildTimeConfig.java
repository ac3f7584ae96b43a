/*
 * Build-time settings of the S3 extension under quarkus.s3.
 */
package io.quarkiverse.amazon.s3.deployment;

import io.quarkiverse.amazon.common.runtime.DevServicesBuildTimeConfig;
import io.quarkus.runtime.annotations.ConfigPhase;
import io.quarkus.runtime.annotations.ConfigRoot;
import io.smallrye.config.ConfigMapping;

import java.util.List;
import java.util.Optional;

@ConfigMapping(prefix = "quarkus.s3")
@ConfigRoot(phase = ConfigPhase.BUILD_TIME)
public interface S3BuildTimeConfig {

    /**
     * The S3 part of the emulated AWS stack.
     */
    S3DevServicesConfig devservices();

    interface S3DevServicesConfig extends DevServicesBuildTimeConfig {
        /**
         * Buckets created in the stack when it starts.
         */
        Optional<List<String>> buckets();
    }
}

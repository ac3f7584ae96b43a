/*
 * The dev services settings shared by all AWS services under quarkus.aws.devservices.
 */
package io.quarkiverse.amazon.common.runtime;

import io.quarkus.runtime.annotations.ConfigDocMapKey;
import io.quarkus.runtime.annotations.ConfigPhase;
import io.quarkus.runtime.annotations.ConfigRoot;
import io.smallrye.config.ConfigMapping;
import io.smallrye.config.WithDefault;

import java.util.Map;

@ConfigMapping(prefix = "quarkus.aws.devservices")
@ConfigRoot(phase = ConfigPhase.BUILD_AND_RUN_TIME_FIXED)
public interface GlobalDevServicesBuildTimeConfig {

    /**
     * The stack that serves every service that names none itself.
     */
    @WithDefault("aws-emulator")
    AwsStack provider();

    /**
     * Whether a dev mode container is shared with other applications.
     */
    @WithDefault("true")
    boolean shared();

    /**
     * Container properties, keyed by environment variable name.
     */
    @ConfigDocMapKey("environment-variable-name")
    Map<String, String> containerProperties();

    enum AwsStack {
        AWS_EMULATOR
    }
}

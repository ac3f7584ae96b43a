/*
 * The dev services settings of one AWS service: which emulated stack serves it and the container
 * properties it adds to that stack.
 */
package io.quarkiverse.amazon.common.runtime;

import io.quarkus.runtime.annotations.ConfigDocMapKey;

import java.util.Map;
import java.util.Optional;

public interface DevServicesBuildTimeConfig {

    /**
     * The stack that serves this service; the global provider when unset.
     */
    Optional<GlobalDevServicesBuildTimeConfig.AwsStack> provider();

    /**
     * Container properties, keyed by environment variable name.
     */
    @ConfigDocMapKey("environment-variable-name")
    Map<String, String> containerProperties();
}

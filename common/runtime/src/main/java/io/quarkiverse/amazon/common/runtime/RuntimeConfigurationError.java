/*
 * Reports a configuration that cannot be used at run time.
 */
package io.quarkiverse.amazon.common.runtime;

public class RuntimeConfigurationError extends RuntimeException {

    public RuntimeConfigurationError(String message) {
        super(message);
    }
}

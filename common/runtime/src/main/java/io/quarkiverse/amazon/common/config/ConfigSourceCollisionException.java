/*
 * Signals that two configured entries produced the same property name; because it is an
 * IllegalArgumentException, handlers for that type catch it as well.
 */
package io.quarkiverse.amazon.common.config;

/**
 * Reports the two configured entries which produced one public property name. The message names no
 * property value.
 */
public final class ConfigSourceCollisionException extends IllegalArgumentException {
    ConfigSourceCollisionException(String first, String second) {
        super("Configuration entries collide: " + first + " and " + second);
    }
}

/*
 * Wraps a resource identity; null, empty and whitespace-only values throw, so every id carries
 * text.
 */
package io.quarkiverse.amazon.common.config;

/**
 * Identity of one addressed remote resource; it must not be blank.
 */
public record ResourceId(String value) {
    public ResourceId {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("A remote resource requires a non-empty identity.");
        }
    }
}

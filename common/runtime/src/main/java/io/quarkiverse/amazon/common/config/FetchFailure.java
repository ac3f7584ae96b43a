/*
 * Reasons a fetch or a single resource failed; the source logs TRANSIENT, MISSING and
 * PARTIAL_RESPONSE as warnings and the rest as errors.
 */
package io.quarkiverse.amazon.common.config;

/**
 * A deliberately value-free failure taxonomy. Providers must not include document content, credentials,
 * or raw service details when constructing it.
 */
public enum FetchFailure {
    MISSING,
    ACCESS_DENIED,
    TRANSIENT,
    INVALID_CONTENT,
    PARTIAL_RESPONSE,
    OTHER
}

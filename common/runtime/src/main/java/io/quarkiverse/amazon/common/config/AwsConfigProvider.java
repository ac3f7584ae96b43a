/*
 * Supplies fetch results to a source, which calls fetchAll repeatedly and closes it when it shuts
 * down.
 */
package io.quarkiverse.amazon.common.config;

/**
 * Fetches remote configuration resources for a source. The source owns scheduling and publication.
 */
public interface AwsConfigProvider extends AutoCloseable {
    FetchResult fetchAll();

    @Override
    void close();
}

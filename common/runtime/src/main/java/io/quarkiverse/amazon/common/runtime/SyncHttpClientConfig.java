/*
 * Settings of the URL connection transport of a sync AWS client, read under <prefix>.sync-client.
 */
package io.quarkiverse.amazon.common.runtime;

import io.smallrye.config.WithDefault;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;

public interface SyncHttpClientConfig {

    @WithDefault("2S")
    Duration connectionTimeout();

    @WithDefault("30S")
    Duration socketTimeout();

    TlsTrustManagersProviderConfig tlsTrustManagersProvider();

    interface TlsTrustManagersProviderConfig {
        /** system-property keeps the JVM's trust store; file-store reads the one below. */
        @WithDefault("system-property")
        String type();

        FileStoreConfig fileStore();
    }

    interface FileStoreConfig {
        Optional<Path> path();

        Optional<String> type();

        Optional<String> password();
    }
}

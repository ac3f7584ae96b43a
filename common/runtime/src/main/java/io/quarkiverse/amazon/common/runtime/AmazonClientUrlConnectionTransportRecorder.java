/*
 * Builds the URL connection HTTP client of a sync AWS client from its sync-client settings,
 * including a trust store read from a file.
 */
package io.quarkiverse.amazon.common.runtime;

import io.quarkus.runtime.RuntimeValue;

import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.TrustManagerFactory;

import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;

public class AmazonClientUrlConnectionTransportRecorder {

    /**
     * Timeouts come straight from config, which defaults them to 2 and 30 seconds.
     */
    public RuntimeValue<SdkHttpClient.Builder> configureSync(String clientName,
            RuntimeValue<SyncHttpClientConfig> syncConfig) {
        SyncHttpClientConfig config = syncConfig.getValue();
        UrlConnectionHttpClient.Builder builder = UrlConnectionHttpClient.builder()
                .connectionTimeout(config.connectionTimeout())
                .socketTimeout(config.socketTimeout());
        // The type is matched as an exact, case-sensitive string against the two supported values.
        var trust = config.tlsTrustManagersProvider();
        if (trust.type().equals("file-store")) {
            var store = trust.fileStore();
            // The file is read each time the SDK calls this provider, not while this method runs,
            // so a bad path or password only fails at that call.
            builder.tlsTrustManagersProvider(() -> {
                // A missing path makes orElseThrow throw inside the try, so it ends up wrapped
                // below like any load failure.
                try (InputStream input = Files.newInputStream(store.path().orElseThrow())) {
                    // Without a configured type, the JVM's default keystore type is used.
                    KeyStore keyStore = KeyStore.getInstance(store.type().orElse(KeyStore.getDefaultType()));
                    keyStore.load(input, store.password().map(String::toCharArray).orElse(null));
                    TrustManagerFactory factory = TrustManagerFactory
                            .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    factory.init(keyStore);
                    return factory.getTrustManagers();
                } catch (Exception e) {
                    // Wraps every failure, including a wrong password or algorithm, and names the
                    // config key rather than the file.
                    throw new IllegalStateException("Unable to load quarkus." + clientName
                            + ".sync-client.tls-trust-managers-provider.file-store", e);
                }
            });
        } else if (!trust.type().equals("system-property")) {
            // Reached for any type except file-store and system-property; system-property adds
            // nothing, so the builder keeps the JVM's trust settings.
            throw new RuntimeConfigurationError("Unsupported quarkus." + clientName
                    + ".sync-client.tls-trust-managers-provider.type " + trust.type());
        }
        return new RuntimeValue<>(builder);
    }
}

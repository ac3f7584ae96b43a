/*
 * Checks the property maps that DevServicesAwsClientTarget builds from a stub stack. The
 * three-argument form is expected to layer the stack's values over the given defaults and add
 * transport and SDK properties under the second prefix. The two-argument form is expected to give
 * only the endpoint, region and static credential keys.
 */
package io.quarkiverse.amazon.common.deployment.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.http.SdkHttpClient;

class DevServicesAwsClientTargetTest {

    /**
     * Stub stack with fixed values; its provisioningHttpClient hands the builder back untouched.
     */
    private static final AwsStackContainer STACK = new AwsStackContainer() {
        public URI getEndpoint() {
            return URI.create("http://127.0.0.1:4566");
        }

        public String getRegion() {
            return "us-east-1";
        }

        public String getAccessKey() {
            return "key";
        }

        public String getSecretKey() {
            return "secret";
        }

        public Map<String, String> sdkProperties() {
            return Map.of("shared", "sdk");
        }

        public void addTransportProperties(Map<String, String> properties, String prefix) {
            // The key prefix + ".shared" collides with the SDK property "shared", and the expected
            // map keeps the SDK value "sdk".
            properties.put(prefix + ".shared", "transport");
            properties.put(prefix + ".trust", "store");
        }

        public SdkHttpClient.Builder<?> provisioningHttpClient(SdkHttpClient.Builder<?> builder) {
            return builder;
        }
    };

    @Test
    void stackTransportAndSdkPropertiesAreLayeredOverDefaults() {
        Map<String, String> base = Map.of("s.endpoint-override", "http://127.0.0.1:4566",
                "s.aws.region", "us-east-1",
                "s.aws.credentials.static-provider.access-key-id", "key",
                "s.aws.credentials.static-provider.secret-access-key", "secret");
        Map<String, String> withTransport = new HashMap<>(base);
        withTransport.putAll(Map.of("s.keep", "default", "t.shared", "sdk", "t.trust", "store"));

        // The stack endpoint replaces the "default" endpoint-override, while s.keep, which the
        // stack does not set, survives.
        assertEquals(withTransport, new DevServicesAwsClientTarget("s", "t",
                Map.of("s.keep", "default", "s.endpoint-override", "default")).configuration(STACK));
        // With no transport prefix, neither transport nor SDK properties appear.
        assertEquals(base, new DevServicesAwsClientTarget("s", Map.of()).configuration(STACK));
    }
}

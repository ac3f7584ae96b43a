/*
 * Describes how one AWS client is pointed at the dev services stack: a config prefix, an optional
 * transport prefix and fixed default properties. configuredPrefix picks which of two prefixes the
 * user actually configured. configuration then layers the defaults, the stack's endpoint, region
 * and credentials and, when a transport prefix is set, transport and SDK properties into one map.
 */
package io.quarkiverse.amazon.common.deployment.spi;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.microprofile.config.Config;

public record DevServicesAwsClientTarget(String prefix, String transportPrefix, Map<String, String> defaults) {
    /**
     * Leaves transportPrefix null, so configuration adds no transport or SDK properties.
     */
    public DevServicesAwsClientTarget(String prefix, Map<String, String> defaults) {
        this(prefix, null, defaults);
    }

    public DevServicesAwsClientTarget {
        // Map.copyOf stores an unmodifiable copy and rejects a null map, null keys or null values.
        defaults = Map.copyOf(defaults);
    }

    public static String configuredPrefix(final Config config, final String preferred, final String alternate) {
        // Identical prefixes need no config lookup.
        if (preferred.equals(alternate)) {
            return preferred;
        }
        for (final String prefix : new String[] { preferred, alternate }) {
            for (final String property : config.getPropertyNames()) {
                // Strip a profile prefix such as "%dev." from the property name.
                final String actual = property.startsWith("%")
                        ? property.substring(property.indexOf('.') + 1)
                        : property;
                // The trailing dot keeps prefix "quarkus.s3" from matching "quarkus.s3x.region".
                // For example, "%dev.quarkus.s3.region" is first stripped to "quarkus.s3.region".
                if (actual.startsWith(prefix + ".")
                        && config.getConfigValue(actual).getSourceOrdinal() > Integer.MIN_VALUE
                        && config.getOptionalValue(actual, String.class).isPresent()) {
                    return prefix;
                }
            }
        }
        return preferred;
    }

    public Map<String, String> configuration(final AwsStackContainer stack) {
        // Stack values put after the copy replace any default with the same key.
        final Map<String, String> values = new HashMap<>(defaults);
        values.put(prefix + ".endpoint-override", stack.getEndpoint().toString());
        values.put(prefix + ".aws.region", stack.getRegion());
        values.put(prefix + ".aws.credentials.static-provider.access-key-id", stack.getAccessKey());
        values.put(prefix + ".aws.credentials.static-provider.secret-access-key", stack.getSecretKey());
        if (transportPrefix != null) {
            stack.addTransportProperties(values, transportPrefix);
            // SDK properties go in after addTransportProperties, so they replace any entry it
            // wrote under the same key.
            stack.sdkProperties().forEach((key, value) -> values.put(transportPrefix + "." + key, value));
        }
        return values;
    }
}

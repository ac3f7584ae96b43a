/*
 * Decodes fetched text into flat configuration properties in one of five modes, prefixing keys
 * with an optional target name. AUTO sends unnamed JSON to the JSON branch, and RAW maps the whole
 * text to the name. JSON and AUTO rely on JsonConfigFlattener. YAML support is detected once at
 * class initialization without loading the YAML type, and checkAvailable runs that check before
 * anything is fetched. Every failure becomes an IllegalArgumentException whose message never
 * contains the content.
 */
package io.quarkiverse.amazon.common.runtime;

import io.smallrye.config.source.yaml.YamlConfigSource;

import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Supported textual formats for AWS resources that provide configuration properties.
 *
 * <p>
 * YAML decoding requires the optional quarkus-config-yaml extension and is only available when
 * {@code YamlConfigSource} is present on the classpath.
 */
public enum ConfigSourceFormat {

    /** Detects JSON documents for an empty name and expands values for a named target. */
    AUTO,

    /** Uses the fetched content as its configuration value. */
    RAW,

    /** Flattens JSON to Quarkus configuration keys. */
    JSON,

    /** Parses Java properties. */
    PROPERTIES,

    /** Parses YAML using the optional Quarkus YAML configuration source when it is available. */
    YAML;

    /**
     * Computed once when the enum is initialized, so later decode calls need no reflective lookup.
     */
    private static final boolean YAML_AVAILABLE;

    static {
        YAML_AVAILABLE = yamlAvailable();
    }

    /**
     * Detects whether YAML support is available without initializing its type.
     *
     * <p>
     * {@link ClassNotFoundException} and {@link LinkageError} are interpreted as the absence of the optional dependency.
     *
     * @return {@code true} if the optional YAML configuration source is available
     */
    private static boolean yamlAvailable() {
        try {
            // Passing false skips static initialization of the YAML source. LinkageError also
            // counts a broken optional dependency as absent.
            Class.forName("io.smallrye.config.source.yaml.YamlConfigSource", false,
                    ConfigSourceFormat.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError unavailable) {
            return false;
        }
    }

    /**
     * Verifies that this format can be used in the current Quarkus deployment.
     *
     * @throws IllegalArgumentException if this format is {@link #YAML} and the Quarkus YAML source is absent
     */
    public void checkAvailable() {
        if (this == YAML) {
            // Decoding empty YAML content makes the availability check run before any resource is
            // fetched. Other formats need no check.
            decode("", "");
        }
    }

    /**
     * Decodes UTF-8 content into configuration properties.
     *
     * @param name the property name for the complete content
     * @param content the UTF-8 content; {@code null} yields no properties
     * @return decoded properties in a stable, format-specific order
     * @throws IllegalArgumentException if this format is unsupported or the content is invalid; its message must not include
     *         {@code content} because the content is considered secret
     */
    public Map<String, String> decode(String name, String content) {
        // Null content yields no properties in every mode, even RAW or AUTO without a target name.
        if (content == null) {
            return Map.of();
        }
        return switch (this) {
            case AUTO -> {
                // With no name, blank content gives no properties. "{...}" or "[...]" is decoded
                // as JSON. A bare scalar such as "abc" is rejected because it has no key to go
                // under.
                if (name.isEmpty()) {
                    String trimmed = content.trim();
                    if (trimmed.isEmpty()) {
                        yield Map.of();
                    }
                    if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) {
                        throw new IllegalArgumentException(
                                "Automatic scalar configuration requires a non-empty target name.");
                    }
                    yield JSON.decode("", content);
                }
                yield JsonConfigFlattener.expandValue(name, content);
            }
            case RAW -> {
                if (name.isEmpty()) {
                    throw new IllegalArgumentException("Raw configuration requires a non-empty target name.");
                }
                yield Map.of(name, content);
            }
            case JSON -> {
                JsonValue value = JsonConfigFlattener.parseJson(content);
                // With an empty name, a top-level JSON object, array or null is accepted, and a
                // top-level string, number or boolean is rejected.
                if (name.isEmpty() && value != JsonValue.NULL
                        && value.getValueType() != JsonValue.ValueType.OBJECT
                        && value.getValueType() != JsonValue.ValueType.ARRAY) {
                    throw new IllegalArgumentException(
                            "JSON scalar configuration requires a non-empty target name.");
                }
                Map<String, String> properties = new LinkedHashMap<>();
                JsonConfigFlattener.flattenJson(name, value, properties);
                yield properties;
            }
            case PROPERTIES -> {
                Properties properties = new Properties();
                try {
                    properties.load(new StringReader(content));
                } catch (Exception ignored) {
                    throw new IllegalArgumentException("Invalid Java properties configuration content.");
                }
                Map<String, String> result = new LinkedHashMap<>();
                // Keys are prefixed with a dot. For example, name "db" and key "url" give
                // "db.url". Without a name, keys stay unchanged.
                for (String key : properties.stringPropertyNames()) {
                    result.put(name.isEmpty() ? key : name + "." + key, properties.getProperty(key));
                }
                yield result;
            }
            case YAML -> {
                if (!YAML_AVAILABLE) {
                    throw new IllegalArgumentException(
                            "YAML configuration requires the quarkus-config-yaml extension.");
                }
                try {
                    Map<String, String> result = new LinkedHashMap<>();
                    // Indexed keys are joined without a dot. For example, name "list" with key
                    // "[0]" gives "list[0]", while key "a" gives "list.a".
                    new YamlConfigSource("AWS configuration", content).getProperties()
                            .forEach((key, value) -> result.put(
                                    name.isEmpty() ? key
                                            : name + (key.startsWith("[") ? "" : ".") + key,
                                    value));
                    yield result;
                } catch (NoClassDefFoundError ignored) {
                    throw new IllegalArgumentException(
                            "YAML configuration requires the quarkus-config-yaml extension.");
                } catch (RuntimeException | StackOverflowError ignored) {
                    throw new IllegalArgumentException("Invalid YAML configuration content.");
                }
            }
        };
    }
}

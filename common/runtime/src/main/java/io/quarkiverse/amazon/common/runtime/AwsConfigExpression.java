/*
 * Resolves configuration expressions of the form id or id#/pointer by fetching text through a
 * lazily created ValueProvider, and can select one scalar from a JSON document with a JSON
 * Pointer. Each SecretKeysHandler from getSecretKeysHandler sends decode calls to the synchronized
 * resolve, so the provider, the TTL and the LRU cache are shared by all handlers and guarded by
 * this instance's monitor. Any failure evicts the id, closes and drops the provider so the next
 * call rebuilds it, and throws a generic message. After close, every resolve fails. As a
 * ConfigSource it exposes no properties.
 */
package io.quarkiverse.amazon.common.runtime;

import io.quarkus.runtime.configuration.DurationConverter;
import io.smallrye.config.ConfigSourceContext;
import io.smallrye.config.ConfigValue;
import io.smallrye.config.SecretKeysHandler;
import io.smallrye.config.SecretKeysHandlerFactory;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.microprofile.config.spi.ConfigSource;

/**
 * Resolves configuration expressions from an AWS service.
 *
 * <p>
 * The value provider is created lazily on first use. Error details are suppressed from exceptions;
 * callers receive a concise, secret-free failure message.
 */
public final class AwsConfigExpression implements SecretKeysHandlerFactory, ConfigSource, AutoCloseable {

    /**
     * Provider that returns UTF-8 text for an AWS resource identifier.
     */
    public interface ValueProvider extends AutoCloseable {

        /**
         * Gets UTF-8 text for an AWS resource identifier.
         *
         * @param id the AWS resource identifier
         * @return the UTF-8 text associated with the identifier
         * @throws Exception if the value cannot be retrieved, decoded, or validated
         */
        String fetch(String id) throws Exception;

        /**
         * Closes any resources held by this provider.
         */
        @Override
        void close();
    }

    /**
     * Holds the fetched text with the System.nanoTime() reading taken when it arrived, so its age
     * can be compared with ttl in nanoseconds.
     */
    private record Cached(String value, long received) {
    }

    private final String name;
    private final String service;
    private final Function<ConfigSourceContext, ValueProvider> factory;
    /**
     * Access order is on, so get moves an entry to the tail and the first key from the iterator is
     * the least recently used one. This is what the eviction after each put relies on.
     */
    private final Map<String, Cached> cache = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * Null until the first resolve, and set back to null after any failure, so the next call
     * creates it again and also reads the TTL again.
     */
    private ValueProvider provider;
    /**
     * Cache lifetime in nanoseconds. Zero turns caching off, because entries are only stored when
     * ttl > 0.
     */
    private long ttl;
    private boolean closed;
    /**
     * The monitor is reentrant, so if creating the provider or reading its configuration makes the
     * same thread resolve another expression, this flag makes that nested call fail instead of
     * starting a second initialization.
     */
    private boolean initializing;

    /**
     * Creates an AWS expression source for a single service family.
     *
     * @param name the expression provider name
     * @param service the service name used in {@code quarkus.<service>.*} configuration keys
     * @param factory the lazy provider factory
     */
    public AwsConfigExpression(String name, String service, Function<ConfigSourceContext, ValueProvider> factory) {
        this.name = name;
        this.service = service;
        this.factory = factory;
    }

    @Override
    public SecretKeysHandler getSecretKeysHandler(ConfigSourceContext context) {
        // Each handler keeps the context it was created with. Only the first successful resolve
        // uses it to build the provider.
        return new SecretKeysHandler() {
            @Override
            public String decode(String value) {
                return resolve(context, value);
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }

    /**
     * Resolves an AWS expression and returns UTF-8 text.
     */
    private synchronized String resolve(ConfigSourceContext context, String encoded) {
        // Set before parsing so that the catch block can evict something even when the input fails
        // before it is split.
        String id = encoded;
        try {
            if (closed || encoded == null || encoded.isBlank()) {
                throw new IllegalStateException();
            }

            // Example: "db-secret#/db/user" gives id "db-secret" and pointer "/db/user".
            // "db-secret#db" is rejected because the part after '#' must start with '/'.
            int marker = encoded.indexOf('#');
            id = marker < 0 ? encoded : encoded.substring(0, marker);
            if (id.isBlank() || marker >= 0 && !encoded.substring(marker + 1).startsWith("/")) {
                throw new IllegalArgumentException();
            }

            if (provider == null) {
                if (initializing) {
                    throw new IllegalStateException();
                }
                initializing = true;
                try {
                    ConfigSourceContext resolved = resolvedContext(context);
                    // Reads quarkus.<service>.expression.cache-ttl and defaults to five minutes.
                    // For example, "30s" gives 30,000,000,000 ns.
                    var value = context.getValue("quarkus." + service + ".expression.cache-ttl");
                    ttl = (value != null && value.getValue() != null
                            ? DurationConverter.parseDuration(value.getValue())
                            : Duration.ofMinutes(5)).toNanos();
                    if (ttl < 0) {
                        throw new IllegalArgumentException();
                    }
                    provider = factory.apply(resolved);
                } finally {
                    initializing = false;
                }
            }

            Cached cached = cache.get(id);
            String content;
            // When ttl is 0, an age of 0 or more is never below it, so every call fetches again.
            if (cached != null && System.nanoTime() - cached.received() < ttl) {
                content = cached.value();
            } else {
                // The stale entry is removed before the fetch, so a failed fetch leaves nothing
                // cached for this id.
                cache.remove(id);
                content = utf8Text(provider.fetch(id));
                if (ttl > 0) {
                    cache.put(id, new Cached(content, System.nanoTime()));
                    // The cache holds at most 256 entries. The 257th put evicts the entry that was
                    // accessed least recently.
                    if (cache.size() > 256) {
                        cache.remove(cache.keySet().iterator().next());
                    }
                }
            }

            if (marker < 0) {
                return content;
            }
            JsonValue selected = select(content, encoded.substring(marker + 1));
            // Strings are returned without quotes. Numbers and booleans use their JSON text, so
            // true becomes "true". Objects, arrays and null are rejected.
            String value = switch (selected.getValueType()) {
                case STRING -> ((JsonString) selected).getString();
                case NUMBER, TRUE, FALSE -> selected.toString();
                default -> throw new IllegalArgumentException();
            };
            return utf8Text(value);
        } catch (Exception ignored) {
            cache.remove(id);
            if (provider != null) {
                var failed = provider;
                provider = null;
                try {
                    failed.close();
                } catch (Exception ignoredClose) {
                }
            }
            throw new IllegalStateException(
                    "Unable to resolve AWS " + name + " expression; check resource, permissions, content and client settings.");
        }
    }

    /**
     * Wraps the context as a single configuration source without profiles.
     */
    private static ConfigSourceContext resolvedContext(ConfigSourceContext context) {
        // The returned view forwards getValue and iterateNames to the original context, reports no
        // profiles, and offers one source that adapts that context.
        ConfigSource source = new ConfigSourceContext.ConfigSourceContextConfigSource(context);
        return new ConfigSourceContext() {
            @Override
            public ConfigValue getValue(String name) {
                return context.getValue(name);
            }

            @Override
            public Iterator<String> iterateNames() {
                return context.iterateNames();
            }

            @Override
            public List<String> getProfiles() {
                return List.of();
            }

            @Override
            public List<ConfigSource> getConfigSources() {
                return List.of(source);
            }
        };
    }

    /**
     * Ensures the value is present and can be encoded as UTF-8.
     */
    private static String utf8Text(String value) {
        // A null from the provider is rejected. So is text the UTF-8 encoder cannot encode, such
        // as an unpaired surrogate.
        if (value == null || !StandardCharsets.UTF_8.newEncoder().canEncode(value)) {
            throw new IllegalArgumentException();
        }
        return value;
    }

    /**
     * Selects a JSON value by pointer.
     */
    private static JsonValue select(String json, String pointer) {
        JsonValue selected = JsonConfigFlattener.parseJson(json);
        // The limit -1 keeps trailing empty tokens, so "/a/" gives ["a", ""] and "/" gives [""],
        // which selects the object key "".
        for (String token : pointer.substring(1).split("/", -1)) {
            // Only ~0 and ~1 escapes are allowed. "a~2" is rejected. ~1 is replaced first, so
            // "a~01" becomes "a~1" and not "a/".
            if (token.replaceAll("~[01]", "").contains("~")) {
                throw new IllegalArgumentException();
            }
            token = token.replace("~1", "/").replace("~0", "~");
            if (selected instanceof JsonObject object) {
                // A missing key yields null. The next token then matches neither branch and
                // throws, and the null check after the loop covers the last token.
                selected = object.get(token);
            } else if (selected instanceof JsonArray array && token.matches("0|[1-9][0-9]*")) {
                // Indices with leading zeros such as "01" are rejected. An index out of range
                // throws from get, and resolve turns that into its generic failure.
                selected = array.get(Integer.parseInt(token));
            } else {
                throw new IllegalArgumentException();
            }
        }
        if (selected == null) {
            throw new IllegalArgumentException();
        }
        return selected;
    }

    @Override
    public synchronized void close() {
        // Closing is idempotent. The flag is set before the provider is closed, so resolve fails
        // from then on even if closing throws.
        if (!closed) {
            closed = true;
            cache.clear();
            if (provider != null) {
                var closing = provider;
                provider = null;
                try {
                    closing.close();
                } catch (Exception ignored) {
                    throw new IllegalStateException("Unable to close AWS " + name + " expression client.");
                }
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Exposes no property names and returns null for every lookup, so this source never supplies
     * configuration values itself.
     */
    @Override
    public Set<String> getPropertyNames() {
        return Set.of();
    }

    @Override
    public String getValue(String propertyName) {
        return null;
    }
}

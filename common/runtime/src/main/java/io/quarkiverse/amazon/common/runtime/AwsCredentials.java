/*
 * Turns a credential selection into an immutable user/password map. In document mode one id points
 * to a RAW, JSON, Properties or YAML document. In raw mode, user and password each name their own
 * id. resolve checks the mode and selection, calls the supplied reader once with the distinct ids,
 * and requires exactly those ids back. It then either decodes the document with decode or maps
 * each role to its raw value, and both paths end in validate. Failures carry fixed messages or a
 * FetchFailure category and never the fetched content.
 */
package io.quarkiverse.amazon.common.runtime;

import io.quarkiverse.amazon.common.config.FetchFailure;

import jakarta.json.JsonObject;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Parses and fetches credentials from AWS resources holding raw values or a JSON, Properties, or YAML document.
 */
public final class AwsCredentials {

    private AwsCredentials() {
    }

    /**
     * Resolves credentials from either exactly one document or individual raw values.
     */
    public static Map<String, String> resolve(Optional<String> secretId, Map<String, String> ids, ConfigSourceFormat format,
            String usernameName, String passwordName, Function<List<String>, Map<String, String>> read) {
        // Exactly one of secretId or ids must be given, the format must not be AUTO, and
        // passwordName must not be blank, even in RAW mode where it is not used.
        boolean document = secretId.isPresent();
        if (document && !ids.isEmpty() || !document && ids.isEmpty() || format == ConfigSourceFormat.AUTO
                || passwordName.isBlank()) {
            throw new IllegalArgumentException(
                    "Select a credential document or individual raw values with an explicit format.");
        }

        // Document mode reuses the selection check by treating the single document id as the
        // password entry.
        Map<String, String> selection = document ? Map.of("password", secretId.orElseThrow()) : ids;
        validateSelection(selection);
        if (document) {
            format.checkAvailable();
        }
        // Duplicates are removed so each resource is read once. For example, {user=a, password=a}
        // asks the reader only for ["a"].
        List<String> uniqueIds = selection.values().stream().distinct().toList();
        Map<String, String> values = read.apply(uniqueIds);
        // The reader must return exactly the requested ids. A null result, a missing id or an
        // extra id all count as a partial response.
        if (values == null || !values.keySet().equals(Set.copyOf(uniqueIds))) {
            throw new ReadFailure(FetchFailure.PARTIAL_RESPONSE);
        }

        if (document) {
            // Document mode has exactly one unique id, so the first one is the document.
            return decode(values.get(uniqueIds.getFirst()), format, usernameName, passwordName);
        }
        Map<String, String> credentials = new LinkedHashMap<>();
        // Both roles can share one fetched value when they point to the same id.
        selection.forEach((key, id) -> credentials.put(key, values.get(id)));
        return validate(credentials);
    }

    /**
     * Decodes strictly valid UTF-8 text.
     *
     * @param bytes the content AWS returned
     * @return the UTF-8 text
     * @throws IllegalArgumentException if the bytes are not valid UTF-8; the message never includes the content
     */
    public static String text(byte[] bytes) {
        try {
            // A new decoder reports malformed or unmappable input by throwing, so invalid bytes
            // are never replaced silently.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException ignored) {
            throw new IllegalArgumentException("Credentials content is not valid UTF-8.");
        }
    }

    /**
     * Validates a credential selection before fetching anything.
     */
    public static void validateSelection(Map<String, String> selection) {
        // Keys must be a subset of {user, password}, password is required, and every id must be
        // non-null and non-blank.
        if (!selection.containsKey("password") || !Set.of("user", "password").containsAll(selection.keySet())
                || selection.values().stream().anyMatch(value -> value == null || value.isBlank())) {
            throw new IllegalArgumentException("Select a password and optionally a user.");
        }
    }

    /**
     * Extracts credential values without ever reporting the offending value.
     *
     * @param content the fetched AWS content
     * @param format the explicit format
     * @param userName an optional user selector
     * @param passwordName the required password selector
     * @return the validated credentials
     * @throws IllegalArgumentException exposes no value from {@code content}
     */
    public static Map<String, String> decode(String content, ConfigSourceFormat format, String userName,
            String passwordName) {
        try {
            if (format == ConfigSourceFormat.AUTO || passwordName.isBlank()) {
                throw new IllegalArgumentException("Credentials require an explicit format and a password key.");
            }

            Map<String, String> credentials = new LinkedHashMap<>();
            // RAW uses the whole content as the password and never sets a user.
            if (format == ConfigSourceFormat.RAW) {
                credentials.put("password", content);
            } else if (format == ConfigSourceFormat.JSON) {
                JsonObject json = JsonConfigFlattener.parseJson(content).asJsonObject();
                // getString throws when the key is missing or not a JSON string. The catch below
                // turns that into the generic message.
                credentials.put("password", json.getString(passwordName));
                if (userName != null && json.containsKey(userName)) {
                    credentials.put("user", json.getString(userName));
                }
            } else {
                // The empty name keeps keys unprefixed. For example, Properties content
                // "db.pass=x" with passwordName "db.pass" yields the password "x".
                Map<String, String> properties = format.decode("", content);
                credentials.put("password", properties.get(passwordName));
                if (userName != null && properties.containsKey(userName)) {
                    credentials.put("user", properties.get(userName));
                }
            }
            return validate(credentials);
        } catch (RuntimeException ignored) {
            throw new IllegalArgumentException("Invalid credentials content.");
        }
    }

    /**
     * Validates user and password values after extraction.
     */
    public static Map<String, String> validate(Map<String, String> credentials) {
        // Values must be non-null, non-empty and encodable as UTF-8. Blank but non-empty values
        // pass here. The result is an unmodifiable copy.
        if (!credentials.containsKey("password")
                || !Set.of("user", "password").containsAll(credentials.keySet())
                || credentials.values().stream().anyMatch(
                        value -> value == null || value.isEmpty()
                                || !StandardCharsets.UTF_8.newEncoder().canEncode(value))) {
            throw new IllegalArgumentException("Invalid credentials content.");
        }
        return Map.copyOf(credentials);
    }

    /**
     * Carries a safe fetch failure category.
     */
    public static final class ReadFailure extends RuntimeException {

        /**
         * Carries only a category, with no message and no cause, so callers can tell failure kinds
         * apart without seeing any AWS detail.
         */
        private final FetchFailure failure;

        /**
         * Creates a read failure.
         *
         * @param failure the safe AWS failure category
         */
        public ReadFailure(FetchFailure failure) {
            this.failure = failure;
        }

        /**
         * Gets the safe AWS failure category.
         */
        public FetchFailure failure() {
            return failure;
        }
    }
}

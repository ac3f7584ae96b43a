/*
 * Tests how configuration content is decoded into flat properties and how single values are picked
 * out of it. The JSON format flattens documents, and AUTO expands only content that parses as
 * JSON. Credential resolution reads named fields from a fetched document. A config expression
 * selects one scalar with a JSON pointer after '#'. Bad content must fail without echoing the
 * content.
 */
package io.quarkiverse.amazon.common.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.smallrye.config.ConfigSourceContext;
import io.smallrye.config.ConfigValue;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.microprofile.config.spi.ConfigSource;
import org.junit.jupiter.api.Test;

class JsonConfigFlattenerTest {

    @Test
    void jsonDocumentsBecomeFlatProperties() {
        // Objects join with dots and arrays get indexes; the number and the boolean become text,
        // and the null member "gone" yields no key.
        assertEquals(Map.of("app.db.host", "h", "app.db.port", "5432", "app.list[0]", "a", "app.list[1].x", "true"),
                ConfigSourceFormat.JSON.decode("app",
                        "{\"db\":{\"host\":\"h\",\"port\":5432},\"list\":[\"a\",{\"x\":true}],\"gone\":null}"));
        // With an empty name, top-level array keys start at "[0]", and a nested array adds a
        // second index, as in "[1][0]".
        assertEquals(Map.of("[0]", "1", "[1][0]", "2"), ConfigSourceFormat.JSON.decode("", "[1,[2]]"));
        // A JSON string at the root gives a single key, the name itself, holding the unquoted
        // text.
        assertEquals(Map.of("name", "text"), ConfigSourceFormat.JSON.decode("name", "\"text\""));
    }

    @Test
    void autoExpandsJsonAndKeepsOtherValuesWhole() {
        // Leading whitespace is ignored when deciding whether the content looks like JSON.
        assertEquals(Map.of("app.a", "1"), ConfigSourceFormat.AUTO.decode("app", " {\"a\":1}"));
        // Content that starts with a brace but does not parse is kept whole instead of failing.
        assertEquals(Map.of("app", "{not json"), ConfigSourceFormat.AUTO.decode("app", "{not json"));
        assertEquals(Map.of("app", "42"), ConfigSourceFormat.AUTO.decode("app", "42"));
    }

    @Test
    void invalidOrEmptyJsonIsRejectedWithoutItsContent() {
        // Covers truncated, empty and trailing-text content; each message is checked for the word
        // "secret" so that no content leaks into it.
        for (String content : new String[] { "{\"secret\":", "", "{} trailing-secret" }) {
            IllegalArgumentException failure = assertThrows(IllegalArgumentException.class,
                    () -> ConfigSourceFormat.JSON.decode("app", content));
            assertFalse(failure.getMessage().contains("secret"));
        }
        assertThrows(IllegalArgumentException.class, () -> ConfigSourceFormat.JSON.decode("", "\"scalar\""));
    }

    @Test
    void credentialsComeFromAJsonDocument() {
        // The lookup returns the document for id "doc"; its username field lands under "user" and
        // its password under "password".
        assertEquals(Map.of("user", "u", "password", "p"), AwsCredentials.resolve(Optional.of("doc"), Map.of(),
                ConfigSourceFormat.JSON, "username", "password",
                ids -> Map.of("doc", "{\"username\":\"u\",\"password\":\"p\"}")));
        // An array document has no named fields, so resolution is expected to fail.
        assertThrows(IllegalArgumentException.class, () -> AwsCredentials.resolve(Optional.of("doc"), Map.of(),
                ConfigSourceFormat.JSON, "username", "password", ids -> Map.of("doc", "[\"p\"]")));
    }

    @Test
    void expressionPointerSelectsOneScalar() {
        // The provider returns the same document for every id, and close does nothing.
        AwsConfigExpression expression = new AwsConfigExpression("test", "test", context -> new AwsConfigExpression.ValueProvider() {
            @Override
            public String fetch(String id) {
                return "{\"db\":{\"users\":[{\"name\":\"alice\"}],\"port\":5432}}";
            }

            @Override
            public void close() {
            }
        });
        var handler = expression.getSecretKeysHandler(new EmptyContext());
        // The pointer walks /db, then users, then index 0, then name, and yields "alice".
        assertEquals("alice", handler.decode("doc#/db/users/0/name"));
        assertEquals("5432", handler.decode("doc#/db/port"));
        // A pointer that ends on an object rather than a scalar is expected to throw.
        assertThrows(IllegalStateException.class, () -> handler.decode("doc#/db"));
    }

    /**
     * Context with no values or sources; getValue returns null for every name.
     */
    private static final class EmptyContext implements ConfigSourceContext {
        @Override
        public ConfigValue getValue(String name) {
            return null;
        }

        @Override
        public List<ConfigSource> getConfigSources() {
            return List.of();
        }

        @Override
        public Iterator<String> iterateNames() {
            return List.<String> of().iterator();
        }
    }
}

/*
 * Parses JSON text with the jakarta.json API and flattens it into configuration properties, with
 * the key style of the YAML source: object members are joined with a dot and array elements are
 * indexed, so {"a":{"b":[1,{"c":2}]}} gives a.b[0]=1 and a.b[1].c=2. JSON null yields no property.
 */
package io.quarkiverse.amazon.common.runtime;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonParser;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public final class JsonConfigFlattener {

    private JsonConfigFlattener() {
    }

    /**
     * Parses one JSON value of any type; the message of the exception never repeats the content.
     */
    public static JsonValue parseJson(String content) {
        try (JsonParser parser = Json.createParser(new StringReader(content))) {
            parser.next();
            JsonValue value = parser.getValue();
            // Text after the value, such as "{} x", makes the whole document invalid.
            if (!parser.hasNext()) {
                return value;
            }
        } catch (JsonException | IllegalStateException | NoSuchElementException invalid) {
            // Rejected below.
        }
        throw new IllegalArgumentException("Invalid JSON configuration content.");
    }

    public static void flattenJson(String name, JsonValue value, Map<String, String> target) {
        switch (value.getValueType()) {
            case OBJECT -> {
                for (Map.Entry<String, JsonValue> member : ((JsonObject) value).entrySet()) {
                    // A member name holding a dot is quoted, as the YAML source does.
                    String key = member.getKey().contains(".") ? "\"" + member.getKey() + "\"" : member.getKey();
                    flattenJson(name.isEmpty() ? key : name + "." + key, member.getValue(), target);
                }
            }
            case ARRAY -> {
                JsonArray array = (JsonArray) value;
                for (int i = 0; i < array.size(); i++) {
                    flattenJson(name + "[" + i + "]", array.get(i), target);
                }
            }
            case STRING -> target.put(name, ((JsonString) value).getString());
            case NUMBER, TRUE, FALSE -> target.put(name, value.toString());
            case NULL -> {
            }
        }
    }

    /**
     * Expands a JSON object or array under the name; any other content, JSON scalars and text
     * that is not JSON alike, is kept whole as the name's value.
     */
    public static Map<String, String> expandValue(String name, String content) {
        String trimmed = content.trim();
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            try {
                Map<String, String> properties = new LinkedHashMap<>();
                flattenJson(name, parseJson(trimmed), properties);
                return properties;
            } catch (IllegalArgumentException notJson) {
                // Kept as a plain value below.
            }
        }
        return Map.of(name, content);
    }
}

/*
 * Decodes one resource's bytes into prefixed properties. The document must match the entry's
 * resource, and its bytes are decoded as strict UTF-8. The text then goes to the entry's format,
 * or, for document entries using AUTO, to a detector that picks JSON, YAML or properties.
 */
package io.quarkiverse.amazon.common.config;

import io.quarkiverse.amazon.common.runtime.ConfigSourceFormat;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Binds one addressed resource to one decoder. Document resources with the {@code AUTO} format are
 * decoded as properties, JSON, or YAML; all others obey {@code format}.
 */
public record ConfigSourceEntry(String name, ResourceId resource, String prefix,
        ConfigSourceFormat format, boolean document) {

    public ConfigSourceEntry {
        Objects.requireNonNull(name);
        Objects.requireNonNull(resource);
        Objects.requireNonNull(prefix);
        Objects.requireNonNull(format);
    }

    public Map<String, String> decode(RawDocument document) {
        if (!resource.equals(document.id())) {
            throw new IllegalArgumentException("The entry and document refer to different resources.");
        }
        byte[] rawBytes = document.content();
        // An empty document yields no properties without being decoded, while non-document entries
        // pass empty content to their format.
        if (this.document && rawBytes.length == 0) {
            return Map.of();
        }
        String raw;
        try {
            // A fresh decoder reports malformed input instead of replacing it, so bad bytes fail
            // as invalid content.
            raw = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(rawBytes)).toString();
        } catch (CharacterCodingException invalid) {
            throw new IllegalArgumentException("Configuration content is not valid UTF-8.");
        }
        if (this.document && format == ConfigSourceFormat.AUTO) {
            return decodeDocument(prefix, raw, document.contentType());
        }
        return format.decode(prefix, raw);
    }

    public static Map<String, String> decodeDocument(String prefix, String raw, String contentType) {
        String content = raw.trim();
        // Parameters after ';' are dropped and case is folded, so 'Text/YAML; charset=utf-8'
        // becomes 'text/yaml'.
        String mediaType = contentType == null
                ? ""
                : contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        boolean yaml = mediaType.equals("application/yaml") || mediaType.equals("application/x-yaml")
                || mediaType.equals("text/yaml") || mediaType.equals("text/x-yaml") || mediaType.endsWith("+yaml");
        // Content that looks like JSON is tried as JSON first; if that fails, a YAML-typed
        // document falls back to YAML and any other rethrows.
        if (content.startsWith("{") || content.startsWith("[")) {
            try {
                return ConfigSourceFormat.JSON.decode(prefix, content);
            } catch (IllegalArgumentException invalidJson) {
                if (!yaml) {
                    throw invalidJson;
                }
            }
        }
        // Uses the untrimmed text, unlike the JSON attempt.
        return (yaml ? ConfigSourceFormat.YAML : ConfigSourceFormat.PROPERTIES).decode(prefix, raw);
    }
}

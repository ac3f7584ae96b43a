/*
 * Holds one resource's bytes with an optional content type and version; the array is copied in and
 * out, so callers cannot change a stored document.
 */
package io.quarkiverse.amazon.common.config;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * One addressed remote configuration resource after transport decoding. The content is copied on
 * construction and on every read.
 */
public record RawDocument(ResourceId id, byte[] content, String contentType, String version) {
    public RawDocument {
        Objects.requireNonNull(id);
        // A null content array fails here with a NullPointerException.
        content = content.clone();
    }

    @Override
    public byte[] content() {
        return content.clone();
    }

    public static RawDocument text(ResourceId id, String content, String contentType, String version) {
        try {
            // The strict encoder rejects text it cannot encode, such as an unpaired surrogate,
            // instead of substituting a character.
            ByteBuffer encoded = StandardCharsets.UTF_8.newEncoder().encode(CharBuffer.wrap(content));
            // Copies only the encoded bytes, since the buffer's backing array can be longer than
            // the content.
            byte[] bytes = new byte[encoded.remaining()];
            encoded.get(bytes);
            return new RawDocument(id, bytes, contentType, version);
        } catch (CharacterCodingException invalid) {
            throw new IllegalArgumentException("Configuration text cannot be encoded as UTF-8.");
        }
    }
}

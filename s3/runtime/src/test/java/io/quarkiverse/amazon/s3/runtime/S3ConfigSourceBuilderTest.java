/*
 * Exercises S3ConfigSourceBuilder against an S3-compatible endpoint. A shared client creates the
 * bucket once and uploads objects for each test. Each test then builds a SmallRyeConfig through
 * the builder from fixed connection properties plus its own entries and reads raw values. The
 * tests cover decoding JSON, properties and YAML objects with prefixes and the s3 expression,
 * polling that picks up changed content, and a missing object with and without
 * fail-on-missing-config.
 */
package io.quarkiverse.amazon.s3.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.quarkiverse.amazon.common.config.AbstractAwsConfigSource;
import io.smallrye.config.PropertiesConfigSource;
import io.smallrye.config.SmallRyeConfig;
import io.smallrye.config.SmallRyeConfigBuilder;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.BucketAlreadyOwnedByYouException;

/**
 * Runs against the s3proxy stand-in started by stubs/s3proxy.sh.
 */
class S3ConfigSourceBuilderTest {
    private static final String ENDPOINT = System.getProperty("s3proxy.endpoint", "http://127.0.0.1:8180");
    private static final String BUCKET = "config-source-test";
    private static S3Client s3;

    @BeforeAll
    static void bucket() {
        // Its endpoint and static "test" credentials match the ones config() passes to the
        // builder.
        s3 = S3Client.builder().endpointOverride(URI.create(ENDPOINT)).region(Region.US_EAST_1)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("test", "test")))
                .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
                .httpClient(UrlConnectionHttpClient.create()).build();
        try {
            // An existing bucket is accepted, so runs against a server that kept the bucket still
            // pass.
            s3.createBucket(request -> request.bucket(BUCKET));
        } catch (BucketAlreadyOwnedByYouException exists) {
        }
    }

    @AfterAll
    static void close() {
        s3.close();
    }

    private static void put(String key, String content) {
        s3.putObject(request -> request.bucket(BUCKET).key(key), RequestBody.fromString(content));
    }

    /**
     * Arguments are key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static SmallRyeConfig config(String... properties) {
        Map<String, String> values = new HashMap<>(Map.of(
                "quarkus.s3.endpoint-override", ENDPOINT,
                "quarkus.s3.aws.region", "us-east-1",
                "quarkus.s3.aws.credentials.type", "static",
                "quarkus.s3.aws.credentials.static-provider.access-key-id", "test",
                "quarkus.s3.aws.credentials.static-provider.secret-access-key", "test"));
        for (int i = 0; i < properties.length; i += 2) {
            values.put(properties[i], properties[i + 1]);
        }
        // The default interceptors are what expand ${s3::...} expressions when a value is read.
        return new S3ConfigSourceBuilder().configBuilder(new SmallRyeConfigBuilder().addDefaultInterceptors()
                .withSources(new PropertiesConfigSource(values, "test", 100))).build();
    }

    /**
     * For example, entry("json", "bucket") gives "quarkus.s3.config-source.entries.json.bucket".
     */
    private static String entry(String name, String property) {
        return "quarkus.s3.config-source.entries." + name + "." + property;
    }

    private static void closeSources(SmallRyeConfig config) {
        config.getConfigSources(AbstractAwsConfigSource.class).forEach(source -> ((AbstractAwsConfigSource) source).close());
    }

    @Test
    void servesJsonPropertiesAndYamlObjectsAndExpressions() {
        put("app.json", "{\"db\":{\"user\":\"alice\",\"ports\":[5432]}}");
        put("app.properties", "mode=fast\n");
        put("app.yaml", "cache:\n  sizes: [1, 2]\n");
        SmallRyeConfig config = config(
                entry("json", "bucket"), BUCKET, entry("json", "key"), "app.json",
                entry("props", "bucket"), BUCKET, entry("props", "key"), "app.properties", entry("props", "prefix"), "p",
                entry("yaml", "bucket"), BUCKET, entry("yaml", "key"), "app.yaml", entry("yaml", "format"), "yaml",
                "secret", "${s3::" + BUCKET + "/app.json#/db/user}");
        // JSON objects flatten to dotted names and arrays to indexed ones, as in db.ports[0].
        assertEquals("alice", config.getRawValue("db.user"));
        assertEquals("5432", config.getRawValue("db.ports[0]"));
        // The props entry has prefix "p", so mode=fast is served as p.mode.
        assertEquals("fast", config.getRawValue("p.mode"));
        assertEquals("2", config.getRawValue("cache.sizes[1]"));
        // The #/db/user suffix selects one field of the JSON object rather than the whole content.
        assertEquals("alice", config.getRawValue("secret"));
        // An expression naming an absent object fails only when the value is read, not when the
        // config is built.
        assertThrows(RuntimeException.class, () -> config(
                "secret", "${s3::" + BUCKET + "/absent.json}").getRawValue("secret"));
    }

    @Test
    void pollingSeesAChangedObject() throws InterruptedException {
        put("polled.properties", "value=1");
        // One second is the shortest non-zero interval the interval setting allows.
        SmallRyeConfig config = config(entry("polled", "bucket"), BUCKET, entry("polled", "key"), "polled.properties",
                "quarkus.s3.config-source.update-interval", "1s");
        try {
            assertEquals("1", config.getRawValue("value"));
            put("polled.properties", "value=2");
            // Waits up to 100 times 100 ms, about ten seconds, for the poll to pick up the new
            // content.
            for (int i = 0; i < 100 && !"2".equals(config.getRawValue("value")); i++) {
                Thread.sleep(100);
            }
            assertEquals("2", config.getRawValue("value"));
        } finally {
            closeSources(config);
        }
    }

    @Test
    void missingObjectKeepsTheSourceEmptyOrFailsTheStart() {
        SmallRyeConfig config = config(entry("missing", "bucket"), BUCKET, entry("missing", "key"), "absent.json");
        // With fail-on-missing-config left false, the source still exists but serves no names.
        assertTrue(config.getConfigSources(AbstractAwsConfigSource.class).iterator().next().getPropertyNames().isEmpty());
        assertNull(config.getRawValue("anything"));

        // With the flag set, building the config itself throws.
        RuntimeException failure = assertThrows(RuntimeException.class, () -> config(
                entry("missing", "bucket"), BUCKET, entry("missing", "key"), "absent.json",
                "quarkus.s3.config-source.fail-on-missing-config", "true"));
        Throwable cause = failure;
        // Unwraps the startup failure down to the IllegalStateException that carries the source
        // name and the MISSING classification.
        while (cause.getCause() != null && !(cause instanceof IllegalStateException)) {
            cause = cause.getCause();
        }
        assertEquals("Unable to load S3ConfigSource [MISSING]", cause.getMessage());
    }
}

/*
 * Adds the S3 configuration source and the "s3" expression handler to the run-time configuration.
 * Both read their settings under quarkus.s3 through a bootstrap config built from the source
 * context, and fetch objects named bucket/key with a sync client configured by
 * AwsConfigSourceClient. The source polls with If-None-Match, so an object whose ETag is unchanged
 * is reported as unchanged and not decoded again.
 */
package io.quarkiverse.amazon.s3.runtime;

import io.quarkiverse.amazon.common.config.AbstractAwsConfigSource;
import io.quarkiverse.amazon.common.config.AwsConfigProvider;
import io.quarkiverse.amazon.common.config.ConfigSourceEntry;
import io.quarkiverse.amazon.common.config.FetchFailure;
import io.quarkiverse.amazon.common.config.FetchResult;
import io.quarkiverse.amazon.common.config.RawDocument;
import io.quarkiverse.amazon.common.config.ResourceId;
import io.quarkiverse.amazon.common.runtime.AmazonClientConfig;
import io.quarkiverse.amazon.common.runtime.AwsConfigExpression;
import io.quarkiverse.amazon.common.runtime.AwsConfigSourceClient;
import io.quarkiverse.amazon.common.runtime.ConfigSourceFailure;
import io.quarkiverse.amazon.common.runtime.ConfigSourceFormat;
import io.quarkiverse.amazon.common.runtime.SyncHttpClientConfig;
import io.quarkus.runtime.configuration.ConfigBuilder;
import io.quarkus.runtime.configuration.DurationConverter;
import io.smallrye.config.ConfigSourceContext;
import io.smallrye.config.ConfigSourceFactory;
import io.smallrye.config.SmallRyeConfigBuilder;
import io.smallrye.config.WithDefault;
import io.smallrye.config.WithParentName;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.microprofile.config.spi.ConfigSource;

import software.amazon.awssdk.core.ResponseBytes;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;

/**
 * Acts both as the ConfigBuilder that registers the factory and the expression, and as the
 * ConfigSourceFactory that later builds the source from the bootstrap context.
 */
public class S3ConfigSourceBuilder implements ConfigBuilder, ConfigSourceFactory {

    /**
     * Above application.properties (250) and below environment variables (300).
     */
    private static final int ORDINAL = 270;

    @Override
    public SmallRyeConfigBuilder configBuilder(SmallRyeConfigBuilder builder) {
        // Registered as a source too, so AwsConfigSourceCloser finds and closes it.
        AwsConfigExpression expression = new AwsConfigExpression("s3", "s3", S3ConfigSourceBuilder::expressionProvider);
        // The same expression instance serves as a source and as the secret key handler factory,
        // so the handler that resolves ${s3::...} is the object that gets closed.
        return builder.withSources(this).withSources(expression).withSecretKeyHandlerFactories(expression);
    }

    @Override
    public Iterable<ConfigSource> getConfigSources(ConfigSourceContext context) {
        S3Config config = config(context);
        ConfigSourceConfig source = config.configSource();
        // With no entries no source is returned and no S3 client is built.
        if (source.entries().isEmpty()) {
            return List.of();
        }
        Map<ResourceId, List<ConfigSourceEntry>> entries = new HashMap<>();
        source.entries().forEach((name, entry) -> {
            // The format is checked for each entry before the client is created.
            entry.format().checkAvailable();
            // For example, bucket "config" and key "app.json" give the id "config/app.json".
            ResourceId id = new ResourceId(entry.bucket() + "/" + entry.key());
            // Entries naming the same object share one id, so it is fetched once and each entry
            // keeps its own name, prefix (empty when unset) and format.
            entries.computeIfAbsent(id, ignored -> new ArrayList<>())
                    .add(new ConfigSourceEntry(name, id, entry.prefix().orElse(""), entry.format(), true));
        });
        // The etags map starts empty, so the first fetch of every object is unconditional.
        ObjectProvider provider = new ObjectProvider(client(config, context), Set.copyOf(entries.keySet()),
                new ConcurrentHashMap<>());
        // The entry lookup returns an empty list for an id with no entries; the empty braces make
        // an anonymous subclass of the abstract source.
        return List.of(new AbstractAwsConfigSource("S3ConfigSource", ORDINAL, provider,
                id -> entries.getOrDefault(id, List.of()), source.updateInterval(), "s3-config-source",
                source.failOnMissingConfig()) {
        });
    }

    /**
     * Builds a separate bootstrap config from the source context on each call, with a Duration
     * converter at priority 100 and S3Config mapped at quarkus.s3.
     */
    private static S3Config config(ConfigSourceContext context) {
        return AwsConfigSourceClient.configBuilder(context)
                .withConverter(Duration.class, 100, new DurationConverter())
                .withMapping(S3Config.class, "quarkus.s3")
                .build()
                .getConfigMapping(S3Config.class, "quarkus.s3");
    }

    /**
     * Each call builds a new client, so the source and the expression each own one, closed by
     * ObjectProvider.close and ValueProvider.close respectively.
     */
    private static S3Client client(S3Config config, ConfigSourceContext context) {
        S3ClientBuilder builder = S3Client.builder();
        AwsConfigSourceClient.configure(builder, "s3", config.client(), config.syncClient(), context);
        return builder.build();
    }

    private static GetObjectRequest.Builder request(ResourceId id) {
        // Example: "config/app/settings.json" names key "app/settings.json" in bucket "config".
        int slash = id.value().indexOf('/');
        // Splits at the first slash, so a key may contain slashes but a bucket cannot; "a" (no
        // slash), "/a" (empty bucket) and "a/" (empty key) are rejected.
        if (slash < 1 || slash == id.value().length() - 1) {
            throw new IllegalArgumentException("An S3 resource must be named bucket/key.");
        }
        return GetObjectRequest.builder().bucket(id.value().substring(0, slash)).key(id.value().substring(slash + 1));
    }

    private static AwsConfigExpression.ValueProvider expressionProvider(ConfigSourceContext context) {
        S3Client client = client(config(context), context);
        return new AwsConfigExpression.ValueProvider() {
            @Override
            public String fetch(String id) {
                // Each fetch is an unconditional GET that decodes the whole object as UTF-8.
                return client.getObjectAsBytes(request(new ResourceId(id)).build()).asUtf8String();
            }

            @Override
            public void close() {
                client.close();
            }
        };
    }

    /**
     * Fetches every configured object; etags holds the ETag of each object's last fetched version.
     */
    private record ObjectProvider(S3Client client, Set<ResourceId> resources,
            Map<ResourceId, String> etags) implements AwsConfigProvider {

        @Override
        public FetchResult fetchAll() {
            Map<ResourceId, RawDocument> updated = new HashMap<>();
            Set<ResourceId> unchanged = new HashSet<>();
            Map<ResourceId, FetchFailure> failed = new HashMap<>();
            // Each resource ends in exactly one of updated, unchanged or failed.
            for (ResourceId id : resources) {
                try {
                    ResponseBytes<GetObjectResponse> object = client
                            .getObjectAsBytes(request(id).ifNoneMatch(etags.get(id)).build());
                    String etag = object.response().eTag();
                    updated.put(id, new RawDocument(id, object.asByteArray(), object.response().contentType(), etag));
                    // A response without an ETag leaves the stored one in place, so the next poll
                    // still sends the earlier ETag.
                    if (etag != null) {
                        etags.put(id, etag);
                    }
                } catch (S3Exception s3Failure) {
                    // A matching If-None-Match is answered with 304, which the SDK throws as an
                    // S3Exception; it is reported as unchanged so the previously decoded document
                    // stays.
                    if (s3Failure.statusCode() == 304) {
                        unchanged.add(id);
                    } else {
                        // Other statuses are classified; an absent object is reported as MISSING,
                        // as the runtime test expects.
                        failed.put(id, ConfigSourceFailure.classify(s3Failure));
                    }
                } catch (Exception failure) {
                    failed.put(id, ConfigSourceFailure.classify(failure));
                }
            }
            return new FetchResult(updated, unchanged, Set.of(), failed, null, Duration.ZERO);
        }

        @Override
        public void close() {
            client.close();
        }
    }

    public interface S3Config {
        /**
         * At the parent name, so client settings such as quarkus.s3.endpoint-override and
         * quarkus.s3.aws.region sit directly under quarkus.s3.
         */
        @WithParentName
        AmazonClientConfig client();

        SyncHttpClientConfig syncClient();

        ConfigSourceConfig configSource();
    }

    public interface ConfigSourceConfig {
        /**
         * Keyed by entry name, as in quarkus.s3.config-source.entries.json.bucket.
         */
        Map<String, EntryConfig> entries();

        /**
         * Zero reads each object once; otherwise at least one second between polls.
         */
        @WithDefault("0")
        Duration updateInterval();

        /**
         * When false, a missing object leaves the source empty; when true, building the config
         * fails.
         */
        @WithDefault("false")
        boolean failOnMissingConfig();
    }

    public interface EntryConfig {
        String bucket();

        String key();

        Optional<String> prefix();

        /**
         * Left as auto unless an entry names a format, as the yaml entry does in the tests.
         */
        @WithDefault("auto")
        ConfigSourceFormat format();
    }
}

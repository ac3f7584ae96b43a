/*
 * Checks that a CRT-based S3AsyncClient builder accepts an execution interceptor through
 * S3CrtContextAwareBuilder and that an async call completes on the caller's Vert.x context. It
 * first creates bucket crt-test and object source over plain HTTP, then builds the client with
 * static test credentials. It starts a copyObject inside a Vert.x context, records the context
 * current when the future completes, and compares it with the starting one. It also checks that
 * the interceptor saw the request.
 */
package io.quarkiverse.amazon.s3.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.quarkiverse.amazon.s3.runtime.S3CrtContextAwareBuilder;
import io.quarkus.test.QuarkusUnitTest;
import io.vertx.core.Context;
import io.vertx.core.Vertx;

import jakarta.inject.Inject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.interceptor.Context.BeforeExecution;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.core.interceptor.ExecutionInterceptor;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3CrtAsyncClientBuilder;

/**
 * Runs against the s3proxy stand-in started by stubs/s3proxy.sh.
 */
class S3CrtContextPropagationTest {
    /**
     * Reads the s3proxy.endpoint system property and falls back to port 8180 on the loopback
     * address.
     */
    private static final String ENDPOINT = System.getProperty("s3proxy.endpoint", "http://127.0.0.1:8180");

    @RegisterExtension
    static final QuarkusUnitTest APP = new QuarkusUnitTest()
            .withEmptyApplication()
            .overrideConfigKey("quarkus.devservices.enabled", "false");

    @Inject
    Vertx vertx;

    @Test
    void crtBuilderCarriesTheInterceptorAndCopyCompletesOnTheCallerContext() throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        // Path-style PUTs: "/crt-test" creates the bucket with no body, and "/crt-test/source"
        // uploads the one-byte body "x" that the copy reads; responses are discarded.
        for (String path : new String[] { "/crt-test", "/crt-test/source" }) {
            http.send(HttpRequest.newBuilder(URI.create(ENDPOINT + path)).PUT(path.endsWith("source")
                    ? HttpRequest.BodyPublishers.ofString("x")
                    : HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
        }
        // A thread-safe list, because the interceptor adds to it on the client's threads while the
        // test thread reads it.
        List<String> requests = new CopyOnWriteArrayList<>();
        // The cast that follows works only because this builder implements
        // S3CrtContextAwareBuilder; the public CRT builder offers no method for adding an
        // interceptor.
        S3CrtAsyncClientBuilder builder = S3AsyncClient.crtBuilder().endpointOverride(URI.create(ENDPOINT))
                .region(Region.US_EAST_1)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("test", "test")));
        ((S3CrtContextAwareBuilder) builder).addContextInterceptor(new ExecutionInterceptor() {
            @Override
            public void beforeExecution(BeforeExecution context, ExecutionAttributes attributes) {
                // Records the simple class name of each request before it runs, such as
                // "CopyObjectRequest".
                requests.add(context.request().getClass().getSimpleName());
            }
        });
        // Try-with-resources closes the client after the assertions, even when one fails.
        try (S3AsyncClient client = builder.build()) {
            Context context = vertx.getOrCreateContext();
            CompletableFuture<Context> completedOn = new CompletableFuture<>();
            // The copy is started from inside runOnContext, so the call is made while context is
            // current; whenComplete then captures whatever context is current when the result
            // arrives.
            context.runOnContext(ignored -> client.copyObject(request -> request.sourceBucket("crt-test")
                    .sourceKey("source").destinationBucket("crt-test").destinationKey("copy"))
                    .whenComplete((response, failure) -> {
                        if (failure == null) {
                            completedOn.complete(Vertx.currentContext());
                        } else {
                            // Passing the failure on makes get throw at once rather than wait out
                            // the timeout.
                            completedOn.completeExceptionally(failure);
                        }
                    }));
            // Equal only if completion was dispatched back to the calling context; the wait is
            // bounded at 60 seconds.
            assertEquals(context, completedOn.get(60, TimeUnit.SECONDS));
            assertTrue(requests.contains("CopyObjectRequest"), requests::toString);
        }
    }
}

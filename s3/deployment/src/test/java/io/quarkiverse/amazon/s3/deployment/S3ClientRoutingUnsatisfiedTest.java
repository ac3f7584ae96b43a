/*
 * Starts an application whose only S3AsyncClient bean is produced under the name "plain" and
 * injects one under @AmazonClient("missing"), so boot must fail. The check runs in the extension's
 * exception handler, which is why the test method itself is empty; it expects an unsatisfied
 * resolution whose message shows the S3ClientRoute qualifier with crt false and value "missing".
 */
package io.quarkiverse.amazon.s3.deployment;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.quarkiverse.amazon.common.AmazonClient;
import io.quarkus.test.QuarkusUnitTest;

import jakarta.enterprise.inject.Produces;
import jakarta.enterprise.inject.UnsatisfiedResolutionException;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import software.amazon.awssdk.services.s3.S3AsyncClient;

class S3ClientRoutingUnsatisfiedTest {

    @RegisterExtension
    static final QuarkusUnitTest APP = new QuarkusUnitTest()
            .withApplicationRoot(jar -> jar.addClasses(Producer.class, Client.class))
            .overrideConfigKey("quarkus.devservices.enabled", "false")
            .assertException(failure -> {
                Throwable cause = failure;
                // Walks the cause chain, falling back to the first suppressed exception when a
                // throwable has no cause, and stops at the first UnsatisfiedResolutionException or
                // when the chain runs out.
                while (cause != null && !(cause instanceof UnsatisfiedResolutionException)) {
                    cause = cause.getCause() == null && cause.getSuppressed().length > 0 ? cause.getSuppressed()[0]
                            : cause.getCause();
                }
                // The failure's toString is the assertion message, so a wrong failure shows in
                // full.
                assertTrue(cause != null && cause.getMessage().contains("S3ClientRoute(crt = false,value = \"missing\")"),
                        failure::toString);
            });

    @Singleton
    static class Producer {
        @Produces
        @Singleton
        S3AsyncClient plain() {
            return S3ClientRoutingTest.named(S3AsyncClient.class, "plain");
        }
    }

    @Singleton
    static class Client {
        @Inject
        @AmazonClient("missing")
        S3AsyncClient missing;
    }

    @Test
    void anUnknownClientNameIsUnsatisfied() {
    }
}

package io.quarkiverse.amazon.s3.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.quarkiverse.amazon.common.AmazonClient;
import io.quarkiverse.amazon.s3.runtime.S3Crt;
import io.quarkus.test.QuarkusUnitTest;

import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Instance;
import jakarta.enterprise.inject.Produces;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.transfer.s3.S3TransferManager;

class S3ClientRoutingTest {

    @RegisterExtension
    static final QuarkusUnitTest APP = new QuarkusUnitTest()
            .withApplicationRoot(jar -> jar.addClasses(Producers.class, Clients.class))
            .overrideConfigKey("quarkus.devservices.enabled", "false");

    /**
     * A client whose toString is its name.
     */
    static <T> T named(Class<T> type, String name) {
        // Dynamic proxy: toString returns the name and every other method returns null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> method.getName().equals("toString") ? name : null));
    }

    @Singleton
    static class Producers {
        @Produces
        @Singleton
        S3AsyncClient plain() {
            return named(S3AsyncClient.class, "plain");
        }

        @Produces
        @Singleton
        @S3Crt
        S3AsyncClient crt() {
            return named(S3AsyncClient.class, "crt");
        }

        @Produces
        @Singleton
        @AmazonClient("other")
        S3AsyncClient other() {
            return named(S3AsyncClient.class, "other");
        }

        /**
         * Carries both qualifiers, so it is the only bean matching a point that asks for both.
         */
        @Produces
        @Singleton
        @AmazonClient("other")
        @S3Crt
        S3AsyncClient otherCrt() {
            return named(S3AsyncClient.class, "other-crt");
        }

        @Produces
        @Singleton
        S3TransferManager manager() {
            return named(S3TransferManager.class, "manager");
        }

        @Produces
        @Singleton
        @AmazonClient("other")
        S3TransferManager otherManager() {
            return named(S3TransferManager.class, "other-manager");
        }
    }

    @Singleton
    static class Clients {
        @Inject
        S3AsyncClient plain;
        @Inject
        @S3Crt
        S3AsyncClient crt;
        @Inject
        @AmazonClient("other")
        S3AsyncClient other;
        @Inject
        @AmazonClient("other")
        @S3Crt
        S3AsyncClient otherCrt;
        @Inject
        S3TransferManager manager;
        @Inject
        @AmazonClient("other")
        S3TransferManager otherManager;
        /**
         * A programmatic lookup with the same qualifier is expected to resolve like the field
         * above.
         */
        @Inject
        @AmazonClient("other")
        Instance<S3AsyncClient> otherLookup;
        @Inject
        @Any
        Instance<S3AsyncClient> all;
    }

    @Inject
    Clients clients;

    @Test
    void injectionPointsGetTheProducerOfTheirRoute() {
        assertEquals("plain", clients.plain.toString());
        assertEquals("crt", clients.crt.toString());
        assertEquals("other", clients.other.toString());
        assertEquals("other-crt", clients.otherCrt.toString());
        assertEquals("manager", clients.manager.toString());
        assertEquals("other-manager", clients.otherManager.toString());
        assertEquals("other", clients.otherLookup.get().toString());
        // Four S3AsyncClient producers exist; the transfer managers have another type and are not
        // counted.
        assertEquals(4, clients.all.stream().count());
    }
}

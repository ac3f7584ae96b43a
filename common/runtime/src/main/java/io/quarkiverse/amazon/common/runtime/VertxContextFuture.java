/*
 * Called by SDK methods rewritten at build time: the returned future completes on the Vert.x
 * context that was current when the method returned, or is left as it is off any context.
 */
package io.quarkiverse.amazon.common.runtime;

import io.vertx.core.Context;
import io.vertx.core.Vertx;

import java.util.concurrent.CompletableFuture;

public final class VertxContextFuture {

    private VertxContextFuture() {
    }

    public static <T> CompletableFuture<T> onCallerContext(CompletableFuture<T> future) {
        Context context = Vertx.currentContext();
        if (context == null) {
            return future;
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        future.whenComplete((value, failure) -> context.runOnContext(ignored -> {
            if (failure != null) {
                result.completeExceptionally(failure);
            } else {
                result.complete(value);
            }
        }));
        return result;
    }
}

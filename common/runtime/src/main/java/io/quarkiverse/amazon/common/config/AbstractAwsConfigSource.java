/*
 * Serves configuration properties from an immutable snapshot fed by a provider's fetch results,
 * and can refresh that snapshot on one daemon thread. The constructor validates the interval and
 * runs one synchronous refresh. It then either schedules polling or closes at once. Each poll
 * calls refresh, which fetches, applies the result under the instance lock and logs any failure
 * reason, and only then schedules the next poll, so polls never overlap. Readers go straight to
 * the published snapshot without locking, and close stops the executor before closing the
 * provider.
 */
package io.quarkiverse.amazon.common.config;

import io.smallrye.config.common.AbstractConfigSource;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.jboss.logging.Logger;

/**
 * Base class for AWS configuration sources. It runs a single supervised polling loop, routes
 * fetched documents through one format-neutral decoder, replaces the snapshot atomically, and
 * shuts down deterministically before provider resources are closed.
 */
public abstract class AbstractAwsConfigSource extends AbstractConfigSource implements AutoCloseable {
    private static final Logger LOG = Logger.getLogger(AbstractAwsConfigSource.class);
    private final AwsConfigProvider provider;
    /**
     * Maps a resource id to the entries that decode it; the snapshot rejects a generation when
     * this returns an empty list for a stored document.
     */
    private final Function<ResourceId, List<ConfigSourceEntry>> entries;
    private final AwsConfigSnapshot snapshot = new AwsConfigSnapshot();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final Duration updateInterval;
    /**
     * Last minimum delay requested by the service, written by refresh and read by pollDelay, both
     * under the instance lock.
     */
    private Duration minDelay = Duration.ZERO;
    /**
     * Stays null when polling is off or construction failed before creating it, which is why close
     * checks for null.
     */
    private ScheduledThreadPoolExecutor executor;

    protected AbstractAwsConfigSource(String name, int ordinal,
            AwsConfigProvider provider,
            Function<ResourceId, List<ConfigSourceEntry>> entries,
            Duration updateInterval,
            String threadName) {
        this(name, ordinal, provider, entries, updateInterval, threadName, false);
    }

    protected AbstractAwsConfigSource(String name, int ordinal,
            AwsConfigProvider provider,
            Function<ResourceId, List<ConfigSourceEntry>> entries,
            Duration updateInterval,
            String threadName,
            boolean failOnMissingConfig) {
        super(name, ordinal);
        this.provider = provider;
        this.entries = entries;
        this.updateInterval = updateInterval;
        try {
            validateUpdateInterval(updateInterval);
            // The first load runs on the constructing thread, so properties exist as soon as the
            // source does; with failOnMissingConfig a failed load aborts construction.
            refresh(failOnMissingConfig);
            // Validation ensures a nonzero interval is at least one second, so toSeconds is
            // positive here; for example 1500 ms gives 1 and polling starts.
            if (updateInterval.toSeconds() > 0) {
                executor = new ScheduledThreadPoolExecutor(1, task -> {
                    Thread thread = new Thread(task, threadName);
                    thread.setDaemon(true);
                    return thread;
                });
                // Drops a pending delayed poll on shutdown, so awaitTermination in close waits
                // only for a poll that is already running.
                executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
                scheduleNext();
            } else {
                // A zero interval means load once: the source closes immediately and releases the
                // provider, while the published snapshot stays readable.
                close();
            }
        } catch (RuntimeException failure) {
            // Releases the executor and provider on any startup failure; a failure while closing
            // is logged by class name only, and the original exception is rethrown.
            try {
                close();
            } catch (Exception closeFailure) {
                LOG.errorf("Unable to close %s after startup failure [%s]", getName(),
                        closeFailure.getClass().getSimpleName());
            }
            throw failure;
        }
    }

    protected final void refresh() {
        refresh(false);
    }

    public static void validateUpdateInterval(Duration updateInterval) {
        // Example: 500 ms and any negative duration throw, while zero and 1 s pass.
        if (updateInterval.isNegative() || (!updateInterval.isZero() && updateInterval.compareTo(Duration.ofSeconds(1)) < 0)) {
            throw new IllegalArgumentException("AWS configuration update-interval must be zero or at least one second.");
        }
    }

    private synchronized void refresh(boolean failOnMissingConfig) {
        // Polls and the constructor share this lock, so a fetch and its apply never interleave
        // with another refresh.
        if (closed.get()) {
            return;
        }
        FetchFailure failure = null;
        try {
            FetchResult result = provider.fetchAll();
            minDelay = result.minDelayBeforeNextFetch();
            // Rechecked after the fetch, which can take a long time, so a source closed meanwhile
            // never publishes.
            if (!closed.get() && !snapshot.apply(result, entries)) {
                // apply returns false only with a batch failure or a nonempty failed map, so
                // next() always finds an element; with several failures an arbitrary one is
                // reported.
                failure = result.batchFailure() == null
                        ? result.failed().values().iterator().next()
                        : result.batchFailure();
            }
        } catch (ConfigSourceCollisionException failed) {
            LOG.errorf("Unable to update %s; keeping the previous snapshot [INVALID_CONTENT]: %s", getName(),
                    failed.getMessage());
            failure = FetchFailure.INVALID_CONTENT;
        } catch (IllegalArgumentException failed) {
            // Covers decode errors and the snapshot's completeness check; the exception message is
            // not logged.
            failure = FetchFailure.INVALID_CONTENT;
        } catch (Exception ignored) {
            // Any other exception, including one thrown by the provider, keeps the previous
            // snapshot and is reported as OTHER.
            failure = FetchFailure.OTHER;
        }
        if (failure != null) {
            logFailure(failure);
            // Only the constructor passes true; the exception reaches the constructor's catch,
            // which closes the source before rethrowing.
            if (failOnMissingConfig) {
                throw new IllegalStateException("Unable to load " + getName() + " [" + failure + "]");
            }
        }
    }

    /**
     * Returns the larger of the configured interval and the service's minimum delay; for example,
     * an interval of 30 s and a service request of 60 s give 60 s.
     */
    protected final synchronized Duration pollDelay() {
        // A positive service delay can slow refresh.
        return updateInterval.compareTo(minDelay) >= 0 ? updateInterval : minDelay;
    }

    /**
     * Runs on the executor thread; rescheduling only after refresh returns keeps exactly one poll
     * pending or running.
     */
    private void poll() {
        try {
            refresh();
        } finally {
            // Refresh has its own failure boundary. Keep the independent poller alive after any miss.
            scheduleNext();
        }
    }

    private void scheduleNext() {
        if (!closed.get()) {
            try {
                executor.schedule(this::poll, pollDelay().toNanos(), TimeUnit.NANOSECONDS);
            } catch (RejectedExecutionException shutdownRace) {
                if (!closed.get()) {
                    throw shutdownRace;
                }
            }
        }
    }

    private void logFailure(FetchFailure reason) {
        if (reason == FetchFailure.TRANSIENT || reason == FetchFailure.MISSING
                || reason == FetchFailure.PARTIAL_RESPONSE) {
            LOG.warnf("Unable to update %s; keeping the previous snapshot [%s]", getName(), reason);
        } else {
            LOG.errorf("Unable to update %s; keeping the previous snapshot [%s]", getName(), reason);
        }
    }

    @Override
    public Set<String> getPropertyNames() {
        // Reads the published immutable map without locking, so readers never block on a running
        // refresh.
        return snapshot.properties().keySet();
    }

    @Override
    public String getValue(String name) {
        return snapshot.properties().get(name);
    }

    @Override
    public final void close() {
        // Only the first call proceeds; repeated or concurrent calls return at once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        if (executor != null) {
            executor.shutdown();
            try {
                // Gives a running poll up to five seconds to finish before interrupting it.
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException interrupted) {
                executor.shutdownNow();
                // Restores the interrupt flag cleared by the interrupted wait, so the caller still
                // sees it.
                Thread.currentThread().interrupt();
            }
        }
        // Closed last, after the executor has been shut down, and also when polling never started.
        provider.close();
    }
}

/*
 * Keeps the raw documents of every resource seen so far. On a complete fetch result it decodes all
 * of them again into one property map, which replaces the published map in a single reference
 * swap. apply is synchronized, while properties reads the atomic reference without locking.
 */
package io.quarkiverse.amazon.common.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

/**
 * Applies a provider-agnostic fetch result to a private working set. Only the single poller mutates
 * the working set; callers read a deeply immutable snapshot through a volatile reference.
 */
public final class AwsConfigSnapshot {
    /**
     * Raw documents by resource id, carried across fetches so unchanged resources can be decoded
     * again without being fetched again.
     */
    private final Map<ResourceId, RawDocument> working = new LinkedHashMap<>();
    /**
     * Ids the provider must report on every complete result; ids from failed entries are added
     * too, so a later success must cover them.
     */
    private final Set<ResourceId> known = new HashSet<>();
    private final AtomicReference<Map<String, String>> published = new AtomicReference<>(Map.of());

    /**
     * Applies a complete successful generation. Partial provider results are rejected before the
     * published snapshot changes, so a partial response cannot act as a removal tombstone.
     */
    public synchronized boolean apply(FetchResult result,
            Function<ResourceId, List<ConfigSourceEntry>> entriesFor) {
        // Merging happens before the failure check, so documents from a rejected result stay in
        // working and are decoded on the next complete generation.
        working.putAll(result.updated());
        known.addAll(result.updated().keySet());
        known.addAll(result.failed().keySet());

        for (ResourceId removed : result.removed()) {
            working.remove(removed);
            known.remove(removed);
        }

        if (result.batchFailure() != null || !result.failed().isEmpty()) {
            return false;
        }
        Set<ResourceId> reported = new HashSet<>(result.updated().keySet());
        reported.addAll(result.unchanged());
        // Example: known {a, b}, updated {a} and unchanged {} leave b unreported and throw;
        // unchanged {c} with no c in working throws too.
        if (!reported.containsAll(known) || !working.keySet().containsAll(result.unchanged())) {
            throw new IllegalArgumentException("The provider omitted a resource or reported an unknown unchanged resource.");
        }

        Map<String, String> snapshot = new LinkedHashMap<>();
        Map<String, String> sourceByKey = new HashMap<>();
        // Every stored document is decoded again, not only updated ones, because each key's owner
        // must be checked across the whole set.
        for (RawDocument document : working.values()) {
            List<ConfigSourceEntry> entries = entriesFor.apply(document.id());
            if (entries.isEmpty()) {
                throw new IllegalArgumentException("A fetched resource has no configured entry.");
            }
            for (ConfigSourceEntry entry : entries) {
                for (Map.Entry<String, String> property : entry.decode(document).entrySet()) {
                    // When two entries yield the same key, the whole generation is aborted instead
                    // of letting one entry win.
                    String previous = sourceByKey.putIfAbsent(property.getKey(), entry.name());
                    if (previous != null) {
                        throw new ConfigSourceCollisionException(previous, entry.name());
                    }
                    snapshot.put(property.getKey(), property.getValue());
                }
            }
        }
        // Readers see either the previous map or this complete one, never a map that is partly
        // built.
        published.set(Map.copyOf(snapshot));
        return true;
    }

    public Map<String, String> properties() {
        return published.get();
    }
}

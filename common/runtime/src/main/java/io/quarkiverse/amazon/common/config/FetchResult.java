/*
 * Validates one provider fetch on construction. Collections are copied into immutable ones, the
 * delay must be non-negative, and every id must fall into exactly one state.
 */
package io.quarkiverse.amazon.common.config;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The outcome of one provider fetch. Each resource appears in at most one fetch state.
 */
public record FetchResult(Map<ResourceId, RawDocument> updated,
        Set<ResourceId> unchanged,
        Set<ResourceId> removed,
        Map<ResourceId, FetchFailure> failed,
        FetchFailure batchFailure,
        Duration minDelayBeforeNextFetch) {

    public FetchResult {
        // Map.copyOf and Set.copyOf reject null collections, keys and values, so a null component
        // fails here.
        updated = Map.copyOf(updated);
        unchanged = Set.copyOf(unchanged);
        removed = Set.copyOf(removed);
        failed = Map.copyOf(failed);
        Objects.requireNonNull(minDelayBeforeNextFetch);
        if (minDelayBeforeNextFetch.isNegative()) {
            throw new IllegalArgumentException("A polling delay cannot be negative.");
        }
        Set<ResourceId> classified = new HashSet<>();
        // Example: an id a present in both updated and removed fails on its second add.
        for (Set<ResourceId> group : List.of(updated.keySet(), unchanged, removed, failed.keySet())) {
            for (ResourceId id : group) {
                if (!classified.add(id)) {
                    throw new IllegalArgumentException("A resource has conflicting fetch states.");
                }
            }
        }
        // Each key must match the id inside its document, because the snapshot stores documents by
        // key but looks up entries by the document's own id.
        updated.forEach((id, document) -> {
            if (!id.equals(document.id())) {
                throw new IllegalArgumentException("A fetched document has a different resource identity.");
            }
        });
    }
}

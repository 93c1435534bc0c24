/*
 * Generic search helper that scans a collection in iteration order and stops at the first match.
 */
package games.my.mrgs.utils;

import games.my.mrgs.utils.optional.Optional;

import java.util.Collection;
import java.util.function.BiPredicate;

/** Collection helpers. */
public final class MRGSCollections {
    private MRGSCollections() {
    }

    /** The first element for which the predicate holds with the key, or empty. */
    public static <T, K> Optional<T> find(Collection<T> items, K key, BiPredicate<T, K> predicate) {
        for (T item : items) {
            if (predicate.test(item, key)) {
                // A matching null element throws here, since Optional.of rejects null.
                return Optional.of(item);
            }
        }
        return Optional.empty();
    }
}

/*
 * Remembers the developer payload passed for a sku together with the user id current at that
 * moment, so a later purchase of that sku can recover both; a new put for the same sku replaces
 * the older entry.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.utils.optional.Optional;

import java.util.concurrent.ConcurrentHashMap;

/** Developer payloads by sku, each with the user who was current when it was put. */
public final class PayloadStorage {
    /**
     * ConcurrentHashMap rejects null keys, so a null sku is stored under this key and shares its
     * entry with "".
     */
    private static final String NO_SKU = "";

    private final ConcurrentHashMap<String, String[]> entries = new ConcurrentHashMap<>();

    /** A null payload is stored as well. */
    public void putPayload(String sku, String payload) {
        entries.put(key(sku), new String[] { payload, MRGSUsers.getInstance().getCurrentUserId() });
    }

    /** Empty when nothing, or a null payload, is stored for the sku. */
    public Optional<String> getPayload(String sku) {
        String[] entry = entry(sku);
        return entry == null ? Optional.<String>empty() : Optional.ofNullable(entry[0]);
    }

    /** The user who was current when the sku's payload was put. */
    public Optional<String> retrieveUserFromPayload(String sku) {
        String[] entry = entry(sku);
        // An empty user id counts as no user, just like a null one.
        return entry == null || entry[1] == null || entry[1].isEmpty() ? Optional.<String>empty() : Optional.of(entry[1]);
    }

    private String[] entry(String sku) {
        return entries.get(key(sku));
    }

    private static String key(String sku) {
        return sku == null ? NO_SKU : sku;
    }
}

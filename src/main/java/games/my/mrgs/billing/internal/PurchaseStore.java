/*
 * Each pair is a true flag in its own private preferences file; add writes with apply, and
 * contains reads false for any pair never added.
 */
package games.my.mrgs.billing.internal;

import android.content.SharedPreferences;

import games.my.mrgs.utils.MRGSSharedPreferences;

/**
 * The (transaction id, user) pairs whose receipt the server accepted, kept across restarts, so a
 * restore reports them without a new receipt check.
 */
public final class PurchaseStore {
    private static final String FILE = "games.my.mrgs.billing.purchases";

    public void add(String transactionId, String userId) {
        preferences().edit().putBoolean(key(transactionId, userId), true).apply();
    }

    public boolean contains(String transactionId, String userId) {
        // A null transaction id answers false without touching the file; userId must not be null,
        // since key reads its length.
        return transactionId != null && preferences().getBoolean(key(transactionId, userId), false);
    }

    /**
     * For user "ab" and transaction "c1" the key is "2:abc1"; without the length, user "a" with
     * transaction "bc1" would give the same text.
     */
    private static String key(String transactionId, String userId) {
        // The user id's length keeps the pair unambiguous in one key.
        return userId.length() + ":" + userId + transactionId;
    }

    private static SharedPreferences preferences() {
        return MRGSSharedPreferences.newInstance(FILE);
    }
}

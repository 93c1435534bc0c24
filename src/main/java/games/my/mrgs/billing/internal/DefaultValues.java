/*
 * Supplies fallbacks for the billing code, here the current user's id, with a caller-given default
 * used when no user is current.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSUsers;

/** Default values of the billing backends. */
public final class DefaultValues {
    private DefaultValues() {
    }

    /** The current user id, or the given default when there is none. */
    public static String currentUserId(String defaultValue) {
        return MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(defaultValue);
    }
}

/*
 * Process-wide holder of the current user id, kept in a volatile field so any thread sees the
 * latest set.
 */
package games.my.mrgs;

import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

/** The current user of the game, set by the game once its user is known. */
public final class MRGSUsers {
    private static final MRGSUsers instance = new MRGSUsers();

    private volatile String currentUserId;

    public static MRGSUsers getInstance() {
        return instance;
    }

    public void setCurrentUserId(String userId) {
        currentUserId = userId;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    /** Empty when no user is set or the id is empty. */
    public Optional<String> getCurrentUserIdOptional() {
        // Read once into a local, so the emptiness check and the Optional see the same value even
        // if another thread sets a new id in between.
        String userId = currentUserId;
        return MRGSStringUtils.isEmpty(userId) ? Optional.<String>empty() : Optional.of(userId);
    }
}

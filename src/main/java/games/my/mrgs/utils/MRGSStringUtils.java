/*
 * Treats null and "" alike as empty, so callers need no separate null check.
 */
package games.my.mrgs.utils;

/** Null-safe string checks. */
public final class MRGSStringUtils {
    private MRGSStringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}

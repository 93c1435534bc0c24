/*
 * Creates each record class once through its no-argument constructor and returns that same
 * instance on later calls; computeIfAbsent makes concurrent first calls agree on one instance.
 */
package games.my.mrgs.internal.integration;

import java.util.concurrent.ConcurrentHashMap;

/** Keeps one diagnostic record of each kind, made on first use. */
public final class MRGSIntegrationCheck {
    private static final ConcurrentHashMap<Class<?>, Object> records = new ConcurrentHashMap<>();

    private MRGSIntegrationCheck() {
    }

    public static <T> T getDiagnosticInfo(Class<T> kind) {
        return kind.cast(records.computeIfAbsent(kind, k -> {
            try {
                return k.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // Nothing is stored on failure, so the next call tries again.
                throw new IllegalStateException(e);
            }
        }));
    }
}

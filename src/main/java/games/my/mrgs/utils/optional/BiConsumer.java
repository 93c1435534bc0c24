/*
 * A two-argument callback with no result.
 */
package games.my.mrgs.utils.optional;

public interface BiConsumer<T, U> {
    void accept(T first, U second);
}

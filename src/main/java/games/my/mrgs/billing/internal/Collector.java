/*
 * A one-shot asynchronous source: collect starts the work and reports either onSuccess with the
 * value or onFailed with an MRGSError.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSError;

/** Gathers a result from a store and hands it to the callback. */
public interface Collector<T> {
    void collect(ResultCallback<T> callback);

    interface ResultCallback<T> {
        void onSuccess(T value);

        void onFailed(MRGSError error);
    }
}

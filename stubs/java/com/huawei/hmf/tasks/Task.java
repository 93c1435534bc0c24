/* Stand-in for the HMS SDK (not served by any registry here): only the members the billing code calls. */
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

/** A finished task: each listener is called on the main looper with its result or its failure. */
public final class Task<T> {
    private static final Handler main = new Handler(Looper.getMainLooper());

    private final T result;
    private final Exception failure;

    private Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    /**
     * Tasks are made already finished, unlike HMS tasks, which finish only when the IAP service
     * answers.
     */
    public static <T> Task<T> succeeded(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> failed(Exception failure) {
        return new Task<>(null, failure);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        if (failure == null) {
            main.post(() -> listener.onSuccess(result));
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (failure != null) {
            main.post(() -> listener.onFailure(failure));
        }
        return this;
    }
}

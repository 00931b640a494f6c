// Stand-in for Play services tasks' Task: the library is not served here. A Task made here is
// already complete; like a listener added without an executor, each listener runs on the main
// looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Play services' Task is abstract and is completed by its source; this one is concrete and fixed
 * from construction.
 */
public class Task<TResult> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TResult result;
    private final Exception exception;

    /** Stand-in only: a task that ended with result, or failed with exception when it is not null. */
    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            mainHandler.post(() -> listener.onSuccess(result));
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            mainHandler.post(() -> listener.onFailure(exception));
        }
        return this;
    }
}

/* Stand-in for the RuStore SDK (no registry serves it): the task that its calls return. */
package ru.rustore.sdk.core.tasks;

import java.util.concurrent.Callable;

/**
 * The stand-in does its work when the task is made, so every task has ended before it is
 * returned, and each listener added to it is called at once with the result or the failure.
 */
public class Task<T> {
    private T result;
    private Exception error;

    public Task(Callable<T> work) {
        try {
            result = work.call();
        } catch (Exception e) {
            error = e;
        }
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        if (error == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (error != null) {
            listener.onFailure(error);
        }
        return this;
    }
}

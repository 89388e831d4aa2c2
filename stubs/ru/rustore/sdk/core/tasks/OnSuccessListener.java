/* Stand-in for the RuStore SDK (no registry serves it): a task's success listener. */
package ru.rustore.sdk.core.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}

/* Stand-in for the RuStore SDK (no registry serves it): a task's failure listener. */
package ru.rustore.sdk.core.tasks;

public interface OnFailureListener {
    void onFailure(Throwable throwable);
}

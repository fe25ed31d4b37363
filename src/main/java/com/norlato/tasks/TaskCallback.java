package com.norlato.tasks;

/**
 * The TaskCallback encapsulates {@link TaskListener} notifications. The {@link #getCacheKey()}
 * implementations return the tag of the listener to notify.
 *
 * @param <T> The result type of the task.
 */
interface TaskCallback<T> extends com.octo.android.robospice.request.listener.PendingRequestListener<T> {
    void onRequestStart();
    /**
     * Returns the listener's tag, or null when no listener was given.
     */
    String getCacheKey();
}

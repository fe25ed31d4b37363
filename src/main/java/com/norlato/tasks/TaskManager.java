package com.norlato.tasks;

import android.content.Context;

import com.norlato.core.logging.Logger;
import com.norlato.core.threading.ThreadRunner;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import roboguice.util.temp.Ln;

import java.util.ArrayList;
import java.util.List;

/**
 * A TaskManager encapsulates executing {@link CacheableTask}s and notifying
 * listener of the result.
 * 
 */
public final class TaskManager {
    private final SpiceManager spiceManager;
    private final List<TaskFailureListener> listeners = new ArrayList<TaskFailureListener>();

    TaskManager() {
        this(null);
    }

    /**
     * A null service class falls back to BackgroundTaskService.
     */
    TaskManager(Class<? extends SpiceService> serviceClass) {
        Ln.getConfig().setLoggingLevel(6);
        this.spiceManager = new SpiceManager(
                serviceClass == null ? BackgroundTaskService.class : serviceClass);
    }


    /**
     * Set listeners that will be notified of failed tasks
     * 
     * @param listeners The list of listeners to notify. The previous listeners are replaced.
     */
    public void setListeners(final List<TaskFailureListener> listeners) {
        // The entries are copied into the manager's own list. The argument must not be null.
        synchronized (this.listeners) {
            this.listeners.clear();
            this.listeners.addAll(listeners);
        }
    }

    /**
     * Start the task manager only if it is not started already.
     * 
     * @param context Context used for starting the background service.
     */
    public void start(final Context context) {
        if (!this.spiceManager.isStarted()) {
            this.spiceManager.start(context);
        }
    }

    /**
     * Stop the task manager. It is also OK that this is run without a prior {@link #start(Context)} call.
     */
    public void stop() {
        if (this.spiceManager.isStarted()) {
            this.spiceManager.shouldStop();
        }
    }

    /**
     * Execute the given task on the background thread. No callbacks are registered or notified by this call.
     * 
     * @param task The task to be executed.
     */
    public <T> void execute(final CacheableTask<T> task) {
        // A task that is already cancelled is never submitted.
        if (this.spiceManager.isStarted() && !task.isCancelled()) {
            this.spiceManager.execute(task, (RequestListener<T>) null);
        }
    }

    /**
     * Execute the given task on the background thread and notify the listener.
     * It is safe to use null for the listener.
     * 
     * @param task The task to be executed.
     * @param listener The listener to notify with the results. It is safe to use null for this parameter.
     */
    public <T> void execute(final CacheableTask<T> task, final TaskListener<T> listener) {
        executeTagged(task, listener, null);
    }
    
    private <T> void executeTagged(final CacheableTask<T> task, final TaskListener<T> listener, final Object trafficTag) {
        if (listener != null) {
            // onStart is posted here, on the listener's queue, before the task is handed over.
            // This is why onRequestStart below stays empty.
            ThreadRunner.postOn(listener.getTag(), new Runnable() {
                public void run() {
                    listener.onStart();
                }
            });
        }

        // trafficTag is null when called from execute and the task's name when called from
        // executeCached.
        this.spiceManager.execute(task, trafficTag, -1, new TaskCallback<T>() {
            public void onRequestStart() {
                // Handled above
            }

            @Override
            public String getCacheKey() {
                // The listener's tag selects where the results are delivered. It is null when no
                // listener was given.
                return listener != null ? listener.getTag() : null;
            }

            @Override
            public void onRequestFailure(final SpiceException e) {
                // Failure listeners are told before the caller's listener, and they are told even
                // when no listener was given.
                final Exception exception = toException(e);
                notifyFailure(task, exception);
                if (listener != null) {
                    listener.onFailure(exception);
                }
            }

            // Successes reach only the caller's listener, never the failure listeners.
            @Override
            public void onRequestSuccess(T result) {
                if (listener != null) {
                    listener.onSuccess(result);
                }
            }

            @Override
            public void onRequestNotFound() {
            }
        });
    }

    /**
     * Attach the listener to the task registered under the task's key. If no such task is found, the task
     * is executed on a background thread with the task's key, and the listener is notified when it
     * completes (whether it succeeds or fails).
     * It is safe to use null for the listener.
     * 
     * @param task The task to be looked up and executed.
     * @param listener The listener to notify with the results. It is safe to use null for this parameter.
     */
    public <T> void executeCached(final CacheableTask<T> task, final TaskListener<T> listener) {
        // The lookup uses the task's name as its key, so a task registered under the same name is
        // joined.
        this.spiceManager.addListenerIfPending(task.getResultType(), cacheKeyOf(task), new TaskCallback<T>() {
            public void onRequestStart() {
                if (listener != null) {
                    listener.onStart();
                }
            }

            public String getCacheKey() {
                return listener != null ? listener.getTag() : null;
            }

            @Override
            public void onRequestNotFound() {
                // Submits the task under its own name, so later executeCached calls can attach to
                // it.
                executeTagged(task, listener, cacheKeyOf(task));
            }

            @Override
            public void onRequestFailure(final SpiceException e) {
                final Exception exception = toException(e);
                notifyFailure(task, exception);
                if (listener != null) {
                    listener.onFailure(exception);
                }
            }

            @Override
            public void onRequestSuccess(T result) {
                if (listener != null) {
                    listener.onSuccess(result);
                }
            }
        });
    }

    /**
     * This is similar to {@link #executeCached} except that it does not execute the task if none is
     * registered under the task's key.
     * 
     * @param task The task to look up (the implementation is not executed).
     * @param listener The notification listener.
     */
    public <T> void executeCachedOnly(final CacheableTask<T> task, final TaskListener<T> listener) {
        this.spiceManager.addListenerIfPending(task.getResultType(), cacheKeyOf(task), new TaskCallback<T>() {
            public void onRequestStart() {
                if (listener != null) {
                    listener.onStart();
                }
            }

            public String getCacheKey() {
                return listener != null ? listener.getTag() : null;
            }

            // Left empty: unlike executeCached, nothing is submitted here.
            @Override
            public void onRequestNotFound() {
            }

            @Override
            public void onRequestFailure(final SpiceException e) {
                final Exception exception = toException(e);
                notifyFailure(task, exception);
                if (listener != null) {
                    listener.onFailure(exception);
                }
            }

            @Override
            public void onRequestSuccess(T result) {
                if (listener != null) {
                    listener.onSuccess(result);
                }
            }
        });
    }
    
    /**
     * Cancel the given task. A task that has not started yet never runs; the listeners of a
     * cancelled task are told of the cancellation as a failure.
     *
     * @param task The task to be cancelled.
     */
    public void cancel(final CacheableTask<?> task) {
        this.spiceManager.cancel(task);
    }

    private Object cacheKeyOf(CacheableTask<?> task) {
        // Two tasks with the same name map to the same key.
        return task.getName();
    }

    private void notifyFailure(final CacheableTask<?> task, final Exception e) {
        Logger.log(task.getName(), "task failed with exception", e, new Object[0]);
        // Failure listeners run while the lock is held, so setListeners from another thread waits
        // until they return.
        synchronized (listeners) {
            for (TaskFailureListener listener : listeners) {
                listener.onTaskFailed(task, e);
            }
        }
    }
    
    private static Exception toException(SpiceException e) {
        final Throwable cause = e.getCause();
        // A cause that is an Exception is passed through. An Error is wrapped in a new Exception, and
        // without a cause the SpiceException itself is returned.
        return cause instanceof Exception ? (Exception)cause : cause == null ? e : new Exception(cause);
    }

    
    /**
     * Receives every failure from execute, executeCached and executeCachedOnly, after it has been
     * logged.
     */
    public interface TaskFailureListener {

        void onTaskFailed(CacheableTask<?> task, Exception e);
        
    }
}

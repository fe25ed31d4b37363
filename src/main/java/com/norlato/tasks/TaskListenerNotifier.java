/*
 * Forwards each request life-cycle event to the request's listeners by posting one runnable per
 * listener onto a handler, never calling a listener directly. Every public notify method first
 * copies the listener set, then filters by listener kind (pending, progress, TaskCallback) and
 * passes the call to post, which picks the handler by the callback's cache key and tags the
 * message with the request. The handler map is shared by all callers under its own lock and fills
 * lazily, one entry per thread name. clearNotificationsForRequest relies on that request tag to
 * drop messages not yet run on any of those handlers.
 */
package com.norlato.tasks;

import android.os.Handler;
import android.os.SystemClock;

import com.norlato.core.threading.ThreadRunner;
import com.octo.android.robospice.exception.RequestCancelledException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.listener.RequestProgress;
import com.octo.android.robospice.request.listener.RequestProgressListener;
import com.octo.android.robospice.request.notifier.RequestListenerNotifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Delivers the notifications of {@link BackgroundTaskService} to the request listeners. A
 * {@link TaskCallback} is notified on the thread named by its {@link TaskCallback#getCacheKey()}
 * (the tag of its {@link TaskListener}), any other listener and a callback without a tag on the
 * main thread.
 */
class TaskListenerNotifier implements RequestListenerNotifier {

    /**
     * One handler per thread name (the main thread under null), so that the notifications still
     * pending for a request can be removed by {@link #clearNotificationsForRequest}.
     */
    private final Map<String, Handler> handlers = new HashMap<>();

    @Override
    public <T> void notifyListenersOfRequestNotFound(final CachedSpiceRequest<T> request,
                                                     final Set<RequestListener<?>> listeners) {
        // Only pending listeners have a not-found callback; other listeners get nothing for this
        // event.
        for (final RequestListener<?> listener : copyOf(listeners)) {
            if (listener instanceof PendingRequestListener) {
                post(request, listener, new Runnable() {
                    @Override
                    public void run() {
                        ((PendingRequestListener<?>) listener).onRequestNotFound();
                    }
                });
            }
        }
    }

    @Override
    public <T> void notifyListenersOfRequestAdded(final CachedSpiceRequest<T> request,
                                                  final Set<RequestListener<?>> listeners) {
        // Added and aggregated both end in onRequestStart, which only TaskCallback listeners
        // receive.
        notifyStart(request, listeners);
    }

    @Override
    public <T> void notifyListenersOfRequestAggregated(final CachedSpiceRequest<T> request,
                                                       final Set<RequestListener<?>> listeners) {
        // A listener that joins a pending request is told of the start as well.
        notifyStart(request, listeners);
    }

    /**
     * Every listener gets the result, whatever its kind; the cast is unchecked, so the set is
     * taken to hold listeners of the request's result type.
     */
    @Override
    public <T> void notifyListenersOfRequestSuccess(final CachedSpiceRequest<T> request, final T result,
                                                    final Set<RequestListener<?>> listeners) {
        for (final RequestListener<?> listener : copyOf(listeners)) {
            post(request, listener, new Runnable() {
                @Override
                @SuppressWarnings("unchecked")
                public void run() {
                    ((RequestListener<T>) listener).onRequestSuccess(result);
                }
            });
        }
    }

    @Override
    public <T> void notifyListenersOfRequestFailure(final CachedSpiceRequest<T> request, final SpiceException e,
                                                    final Set<RequestListener<?>> listeners) {
        for (final RequestListener<?> listener : copyOf(listeners)) {
            post(request, listener, new Runnable() {
                @Override
                public void run() {
                    // onRequestFailure is declared on every RequestListener, so no cast or type
                    // filter is needed.
                    listener.onRequestFailure(e);
                }
            });
        }
    }

    @Override
    public <T> void notifyListenersOfRequestCancellation(final CachedSpiceRequest<T> request,
                                                         final Set<RequestListener<?>> listeners) {
        // Cancellation is reported as a failure carrying a RequestCancelledException, so listeners
        // see it in onRequestFailure and not through a callback of its own.
        notifyListenersOfRequestFailure(request,
                new RequestCancelledException("Request has been cancelled explicitly."), listeners);
    }

    @Override
    public <T> void notifyListenersOfRequestProgress(final CachedSpiceRequest<T> request,
                                                     final Set<RequestListener<?>> listeners,
                                                     final RequestProgress progress) {
        for (final RequestListener<?> listener : copyOf(listeners)) {
            // Progress goes only to listeners that implement RequestProgressListener.
            if (listener instanceof RequestProgressListener) {
                post(request, listener, new Runnable() {
                    @Override
                    public void run() {
                        ((RequestProgressListener) listener).onRequestProgressUpdate(progress);
                    }
                });
            }
        }
    }

    @Override
    public <T> void clearNotificationsForRequest(final CachedSpiceRequest<T> request,
                                                 final Set<RequestListener<?>> listeners) {
        // Removal touches only handlers already in the map; a thread that never got a notification
        // has nothing pending. The listeners argument is not used, so the pending messages of
        // every listener of this request are dropped.
        synchronized (handlers) {
            for (Handler handler : handlers.values()) {
                // Matches messages whose token is this very request object, the token set in post;
                // a notification already running is not affected.
                handler.removeCallbacksAndMessages(request);
            }
        }
    }

    private <T> void notifyStart(final CachedSpiceRequest<T> request, final Set<RequestListener<?>> listeners) {
        for (final RequestListener<?> listener : copyOf(listeners)) {
            if (listener instanceof TaskCallback) {
                post(request, listener, new Runnable() {
                    @Override
                    public void run() {
                        ((TaskCallback<?>) listener).onRequestStart();
                    }
                });
            }
        }
    }

    /**
     * Posts the notification on the listener's thread. The request is the token of the message,
     * so that {@link #clearNotificationsForRequest} can remove it.
     */
    private void post(final Object request, final RequestListener<?> listener, final Runnable notification) {
        // A TaskCallback whose cache key is null gets the null key and so the main handler, like
        // any other listener.
        final String tag = listener instanceof TaskCallback ? ((TaskCallback<?>) listener).getCacheKey() : null;
        // postAtTime with the current uptime runs the notification as soon as the looper reaches
        // it, in posting order; this overload is used because it takes the token.
        handlerFor(tag).postAtTime(notification, request, SystemClock.uptimeMillis());
    }

    private Handler handlerFor(final String tag) {
        // One lock guards lookup and insert, so two threads asking for the same new tag end up
        // sharing one handler. HashMap allows the null key, under which the main handler is
        // stored.
        synchronized (handlers) {
            Handler handler = handlers.get(tag);
            if (handler == null) {
                handler = tag != null ? ThreadRunner.getThreadHandler(tag) : ThreadRunner.getMainHandler();
                // Whatever handler ThreadRunner returns for the tag is cached, so later posts for
                // the same tag reuse it.
                handlers.put(tag, handler);
            }
            return handler;
        }
    }

    /**
     * The set belongs to the service and may change while the notifications are being posted.
     */
    private static List<RequestListener<?>> copyOf(final Set<RequestListener<?>> listeners) {
        // A null set yields an empty list, so the callers' loops do nothing.
        if (listeners == null) {
            return new ArrayList<>();
        }
        // The copy is taken under the set's own monitor, and the loops then post from the copy
        // without holding it, so a listener added or removed meanwhile does not disturb the
        // iteration.
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }
}

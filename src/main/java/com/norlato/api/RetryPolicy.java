/*
 * Supplies RxJava retry transformers for Flowable, Single and Completable streams, chosen by enum
 * constant. Each constant holds a creator that takes a per-stream cancellation flag and builds a
 * retryWhen handler from createRetryFunction, a retry test and a delay function. NONE holds no
 * creator and leaves streams untouched. The handler retries only server errors while the stream is
 * not cancelled, waits between attempts, and rethrows the original error when it gives up.
 */
package com.norlato.api;

import com.norlato.api.exception.NorlaToApiException;

import io.reactivex.CompletableTransformer;
import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.functions.Function;
import io.reactivex.SingleTransformer;

import org.reactivestreams.Publisher;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public enum RetryPolicy {
    /**
     * With no creator, each retry method returns the upstream as it is.
     */
    NONE(null),
    /**
     * Allows up to 3 retries, each 2500 ms after the failure; a fourth failure is rethrown, so a
     * stream is subscribed at most 4 times.
     */
    DEFAULT(cancelled -> createRetryFunction(defaultMaxAttempts(), error -> shouldRetry(cancelled, error), attempt -> defaultDelayMillis())),
    /**
     * In practice there is no attempt cap here, so only a non-5xx error or cancellation stops the
     * retries; delays grow from 1000 ms up to a 10000 ms ceiling.
     */
    EXPONENTIAL(cancelled -> createRetryFunction(Integer.MAX_VALUE, error -> shouldRetry(cancelled, error), exponentialBackoff()));

    private final RetryFunctionCreator retryFunctionCreator;

    RetryPolicy(RetryFunctionCreator retryFunctionCreator) {
        this.retryFunctionCreator = retryFunctionCreator;
    }

    private static long defaultDelayMillis() {
        return 2500;
    }

    private static int defaultMaxAttempts() {
        return 3;
    }

    /**
     * Retries only NorlaToApiException with a 5xx status. Integer division means 503 / 100 = 5
     * retries, while 404 / 100 = 4 and 600 / 100 = 6 do not.
     */
    private static boolean shouldRetry(AtomicBoolean cancelled, Throwable throwable) {
        // Once the downstream has cancelled or disposed, even a 5xx error is passed on instead of
        // being retried.
        if (cancelled != null && cancelled.get()) {
            return false;
        }

        if (!(throwable instanceof NorlaToApiException)) {
            return false;
        }

        int statusCode = ((NorlaToApiException) throwable).getStatusCode();
        return (statusCode / 100) == 5;
    }

    /**
     * The attempt counter comes from Flowable.range zipped with the errors. For maxAttempts 3 it
     * yields 1 to 4, so the fourth error meets attempt 4 and is rethrown. For Integer.MAX_VALUE
     * the count is left as is, since adding 1 would overflow.
     */
    private static Function<Flowable<Throwable>, Publisher<?>> createRetryFunction(
            int maxAttempts, Function<Throwable, Boolean> shouldRetry,
            Function<Integer, Long> calculateDelay) {
        // Pairs each error with its attempt number; the error is rethrown once attempts run out or it is not retryable
        return when -> when
                .zipWith(Flowable.range(1, maxAttempts < Integer.MAX_VALUE ? maxAttempts + 1 : Integer.MAX_VALUE),
                        (Throwable error, Integer attempt) -> {
                            if (attempt > maxAttempts || !shouldRetry.apply(error)) {
                                // Throwing inside the zipper ends the handler with this error,
                                // which retryWhen then delivers downstream as the stream's
                                // failure.
                                throw (Exception) error;
                            }
                            // Each surviving attempt becomes a timer; when the timer fires,
                            // retryWhen resubscribes to the upstream.
                            return attempt;
                        })
                .flatMap(attempt -> Flowable.timer(calculateDelay.apply(attempt), TimeUnit.MILLISECONDS));
    }

    private static Function<Integer, Long> exponentialBackoff() {
        return attempt -> {
            long minDelay = 1000;
            long maxDelay = 10000;

            // From the fifth attempt on, the delay stays at the 10000 ms cap.
            if (attempt >= 5) {
                return maxDelay;
            }

            // The delay doubles from 1000 ms: attempts 1 to 4 give 1000, 2000, 4000 and 8000 ms.
            long exponentialDelay = (long) (minDelay * Math.pow(2, attempt - 1));

            return exponentialDelay;
        };
    }

    public <T> FlowableTransformer<T, T> retryFlowable() {
        return upstream -> {
            if (retryFunctionCreator == null) {
                return upstream;
            }
            // The flag is created once each time the transformer is applied, so every subscription
            // to the returned stream shares it; after cancellation sets it, shouldRetry declines.
            AtomicBoolean cancelled = new AtomicBoolean(false);
            return upstream.retryWhen(retryFunctionCreator.create(cancelled))
                    .doOnCancel(() -> cancelled.set(true));
        };
    }

    public <T> SingleTransformer<T, T> retrySingle() {
        return upstream -> {
            if (retryFunctionCreator == null) {
                return upstream;
            }
            AtomicBoolean cancelled = new AtomicBoolean(false);
            return upstream.retryWhen(retryFunctionCreator.create(cancelled))
                    .doOnDispose(() -> cancelled.set(true));
        };
    }

    public CompletableTransformer retryCompletable() {
        return upstream -> {
            if (retryFunctionCreator == null) {
                return upstream;
            }
            AtomicBoolean cancelled = new AtomicBoolean(false);
            return upstream.retryWhen(retryFunctionCreator.create(cancelled))
                    .doOnDispose(() -> cancelled.set(true));
        };
    }

    /**
     * Builds a fresh retryWhen handler bound to one stream's cancellation flag.
     */
    private interface RetryFunctionCreator {

        Function<Flowable<Throwable>, Publisher<?>> create(AtomicBoolean cancelled);
    }
}

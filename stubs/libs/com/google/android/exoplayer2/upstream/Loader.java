// Stand-in for ExoPlayer 2.5 (not served here): runs one Loadable at a time on its own thread and
// reports the outcome on the Looper of the thread that started it, retrying on errors as the
// callback asks.
package com.google.android.exoplayer2.upstream;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.google.android.exoplayer2.util.Assertions;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class Loader {

  /** An object that can be loaded by a Loader. */
  public interface Loadable {
    void cancelLoad();
    boolean isLoadCanceled();
    void load() throws IOException, InterruptedException;
  }

  /** Receives the outcome of a load. */
  public interface Callback<T extends Loadable> {
    void onLoadCompleted(T loadable, long elapsedRealtimeMs, long loadDurationMs);
    void onLoadCanceled(T loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released);
    /** Returns RETRY, RETRY_RESET_ERROR_COUNT, DONT_RETRY or DONT_RETRY_FATAL. */
    int onLoadError(T loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error);
  }

  /** Called once the loader has been released. */
  public interface ReleaseCallback {
    void onLoaderReleased();
  }

  /** Wraps an unexpected exception thrown by a Loadable. */
  public static final class UnexpectedLoaderException extends IOException {
    public UnexpectedLoaderException(Throwable cause) {
      super("Unexpected " + cause.getClass().getSimpleName() + ": " + cause.getMessage(), cause);
    }
  }

  public static final int RETRY = 0;
  public static final int RETRY_RESET_ERROR_COUNT = 1;
  public static final int DONT_RETRY = 2;
  public static final int DONT_RETRY_FATAL = 3;

  private final ExecutorService executor;
  private LoadTask<? extends Loadable> currentTask;
  private IOException fatalError;

  public Loader(final String threadName) {
    executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        return new Thread(r, threadName);
      }
    });
  }

  /** Starts loading on the loader thread; must be called on a thread with a Looper. */
  public <T extends Loadable> long startLoading(T loadable, Callback<T> callback,
      int defaultMinRetryCount) {
    Looper looper = Looper.myLooper();
    Assertions.checkState(looper != null);
    long startTimeMs = SystemClock.elapsedRealtime();
    new LoadTask<>(looper, loadable, callback, defaultMinRetryCount, startTimeMs).start(0);
    return startTimeMs;
  }

  public boolean isLoading() {
    return currentTask != null;
  }

  public void cancelLoading() {
    currentTask.cancel(false);
  }

  /** Throws a fatal error, or the current load's error once its retries are used up. */
  public void maybeThrowError() throws IOException {
    if (fatalError != null) {
      throw fatalError;
    } else if (currentTask != null) {
      currentTask.maybeThrowError();
    }
  }

  public void release() {
    release(null);
  }

  /**
   * Cancels any load and shuts the loader thread down. Returns true if the callback was called
   * here; while a load was running it is called on the loader thread after that load stops.
   */
  public boolean release(final ReleaseCallback callback) {
    boolean callbackInvoked = false;
    if (currentTask != null) {
      currentTask.cancel(true);
      if (callback != null) {
        executor.execute(new Runnable() {
          @Override
          public void run() {
            callback.onLoaderReleased();
          }
        });
      }
    } else if (callback != null) {
      callback.onLoaderReleased();
      callbackInvoked = true;
    }
    executor.shutdown();
    return callbackInvoked;
  }

  private final class LoadTask<T extends Loadable> extends Handler implements Runnable {

    private static final int MSG_START = 0;
    private static final int MSG_END = 1;
    private static final int MSG_IO_EXCEPTION = 2;

    private final T loadable;
    private final Loader.Callback<T> callback;
    private final int defaultMinRetryCount;
    private final long startTimeMs;

    private IOException currentError;
    private int errorCount;
    private volatile Thread executorThread;
    private volatile boolean released;

    LoadTask(Looper looper, T loadable, Loader.Callback<T> callback, int defaultMinRetryCount,
        long startTimeMs) {
      super(looper);
      this.loadable = loadable;
      this.callback = callback;
      this.defaultMinRetryCount = defaultMinRetryCount;
      this.startTimeMs = startTimeMs;
    }

    void start(long delayMs) {
      Assertions.checkState(currentTask == null || currentTask == this);
      currentTask = this;
      if (delayMs > 0) {
        sendEmptyMessageDelayed(MSG_START, delayMs);
      } else {
        execute();
      }
    }

    void maybeThrowError() throws IOException {
      if (currentError != null && errorCount > defaultMinRetryCount) {
        throw currentError;
      }
    }

    void cancel(boolean released) {
      this.released = released;
      currentError = null;
      if (hasMessages(MSG_START)) {
        // Waiting for a retry: nothing runs, so finish here.
        removeMessages(MSG_START);
        loadable.cancelLoad();
        currentTask = null;
        if (!released) {
          long now = SystemClock.elapsedRealtime();
          callback.onLoadCanceled(loadable, now, now - startTimeMs, false);
        }
      } else {
        loadable.cancelLoad();
        Thread thread = executorThread;
        if (thread != null) {
          thread.interrupt();
        }
      }
      // On release no onLoadCanceled call is made, while ExoPlayer's Loader calls it with released
      // set to true.
      if (released) {
        currentTask = null;
        removeCallbacksAndMessages(null);
      }
    }

    @Override
    public void run() {
      executorThread = Thread.currentThread();
      try {
        if (!loadable.isLoadCanceled()) {
          loadable.load();
        }
        if (!released) {
          sendEmptyMessage(MSG_END);
        }
      } catch (IOException e) {
        if (!released) {
          obtainMessage(MSG_IO_EXCEPTION, e).sendToTarget();
        }
      } catch (InterruptedException e) {
        // Only a cancel interrupts a load.
        Assertions.checkState(loadable.isLoadCanceled());
        if (!released) {
          sendEmptyMessage(MSG_END);
        }
      } catch (Exception e) {
        // Errors are not caught here. ExoPlayer reports OutOfMemoryError as a load error and
        // rethrows other Errors on the Looper thread. Here an Error ends the run with no message
        // sent, so currentTask stays set.
        if (!released) {
          obtainMessage(MSG_IO_EXCEPTION, new UnexpectedLoaderException(e)).sendToTarget();
        }
      } finally {
        executorThread = null;
        Thread.interrupted();
      }
    }

    @Override
    public void handleMessage(Message msg) {
      if (released) {
        return;
      }
      if (msg.what == MSG_START) {
        execute();
        return;
      }
      currentTask = null;
      long now = SystemClock.elapsedRealtime();
      long durationMs = now - startTimeMs;
      if (loadable.isLoadCanceled()) {
        callback.onLoadCanceled(loadable, now, durationMs, false);
        return;
      }
      if (msg.what == MSG_END) {
        callback.onLoadCompleted(loadable, now, durationMs);
        return;
      }
      currentError = (IOException) msg.obj;
      int retryAction = callback.onLoadError(loadable, now, durationMs, currentError);
      if (retryAction == DONT_RETRY_FATAL) {
        fatalError = currentError;
      } else if (retryAction != DONT_RETRY) {
        errorCount = retryAction == RETRY_RESET_ERROR_COUNT ? 1 : errorCount + 1;
        start(Math.min((errorCount - 1) * 1000, 5000));
      }
    }

    private void execute() {
      currentError = null;
      executor.execute(this);
    }
  }
}

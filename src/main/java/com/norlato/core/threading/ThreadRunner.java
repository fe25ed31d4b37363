package com.norlato.core.threading;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.norlato.core.logging.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * A helper to execute {@link Runnable actions} on the main thread and on named threads. A named
 * thread is created the first time it is used.
 * </p>
 *
 * <p>
 * Created threads are never quit, so they stay alive until the process is killed.
 * </p>
 *
 */
public final class ThreadRunner
{
    /**
     * Guarded by the ThreadRunner.class monitor. The static synchronized getThreadHandler takes
     * the same lock.
     */
    private static final Map<String, HandlerThread> threads = new HashMap<>();
    /**
     * The only handler cancel() removes from; runnables posted through other Handler instances are
     * not affected.
     */
    private static final Handler mainHandler = new Handler( Looper.getMainLooper() );

    /**
     * Private constructor to prevent creation of an instance.
     */
    private ThreadRunner()
    {
    }

    /**
     * Delegates the execution to be done on a specific thread.
     *
     * @param name the thread name where the runnable will be posted for execution.
     * @param runnable the runnable.
     *
     * @return {@code true} if {@link android.os.Handler#sendMessageDelayed(android.os.Message, long)}
     * was called or executed on the thread itself, {@code false} when {@link Looper#quitSafely()}
     * was called.
     *
     * @see #postOnDelayed(String, Runnable, long)
     */
    public static boolean postOn( String name, Runnable runnable )
    {
        return postOnDelayed( name, runnable, 0 );
    }

    /**
     * Delegates the execution to be done in a specific thread. Without a name the runnable is
     * posted to the main thread.
     *
     * @param name the thread name where the runnable will be posted for execution.
     * @param runnable the runnable.
     * @param delayMillis the number of millis to delay the runnable.
     *
     * @return {@code true} if {@link android.os.Handler#sendMessageDelayed(android.os.Message, long)}
     * was called or executed on the thread itself, {@code false} when {@link Looper#quitSafely()}
     * was called.
     *
     * @see Handler#postDelayed(Runnable, long)
     */
    public static boolean postOnDelayed( String name, Runnable runnable, long delayMillis )
    {
        boolean result;

        // A null name falls through to the main thread and is always queued, never run inline.
        if(name != null)
        {
            synchronized(ThreadRunner.class)
            {
                HandlerThread thread = threads.get(name);
                if ( thread == null )
                {
                    thread = createThread( name );
                    // createThread has already started the thread, and HandlerThread.getLooper
                    // blocks until its looper exists, so this post is not lost.
                    result = postToThread( thread, runnable, delayMillis );
                }
                else if ( Thread.currentThread() == thread && delayMillis == 0 )
                {
                    // Runs while the class lock is held, so other callers posting to any named
                    // thread wait until this returns.
                    runnable.run();
                    result = true;
                }
                else
                {
                    result = postToThread( thread, runnable, delayMillis );
                }
            }
        }
        else
        {
            result = postDelayed( runnable, delayMillis );
        }

        return result;
    }

    /**
     * Creates a handler for the thread with the given name, creating the thread if needed.
     * Falls back to {@link #getCurrentHandler()} if no name is given or the thread has no
     * {@link Looper}.
     *
     * @param name the name of the thread associated with the handler.
     *
     * @return the handler associated with the thread name, or the fallback handler.
     */
    public static synchronized Handler getThreadHandler( String name )
    {
        if ( name != null )
        {
            HandlerThread thread = threads.get( name );
            if ( thread == null )
            {
                thread = createThread( name );
            }

            // getLooper is null only if the thread is no longer alive; the fallback is then the
            // caller's or main handler.
            if ( thread.getLooper() != null )
            {
                return new Handler( thread.getLooper() );
            }
        }

        return getCurrentHandler();
    }

    /**
     * Creates a new handler bound to the current thread or the main thread if the current
     * working thread doesn't have a {@link Looper}
     *
     * @return the new handler.
     */
    public static Handler getCurrentHandler()
    {
        // new Handler() binds to the calling thread's looper, which is why myLooper() must be
        // non-null first.
        return Looper.myLooper() != null ? new Handler() : getMainHandler();
    }

    /**
     * Gets the main thread handler.
     *
     * @return new handler allowing posting to the main thread.
     */
    public static Handler getMainHandler()
    {
        // Returns a fresh instance each call, distinct from mainHandler, so cancel() does not
        // remove its posts.
        return new Handler( Looper.getMainLooper() );
    }

    /**
     * Posts a runnable on the main thread for execution.
     *
     * @param runnable the runnable.
     *
     * @return {@code true} if {@link android.os.Handler#sendMessageDelayed(android.os.Message, long)}
     * was called or executed on the thread itself, {@code false} when {@link Looper#quitSafely()}
     * was called.
     *
     * @see #postDelayed(Runnable, long)
     */
    public static boolean post( Runnable runnable )
    {
        // Passes false, so this always queues even when called on the main thread.
        return postOrRun( false, runnable, 0 );
    }

    /**
     * Posts a runnable on the main thread for execution.
     *
     * @param runnable the runnable.
     * @param delayMillis the number of millis to delay the runnable.
     *
     * @return {@code true} if {@link android.os.Handler#sendMessageDelayed(android.os.Message, long)}
     * was called or executed on the thread itself, {@code false} when {@link Looper#quitSafely()}
     * was called.
     *
     * @see Handler#postDelayed(Runnable, long)
     */
    public static boolean postDelayed( Runnable runnable, long delayMillis )
    {
        return postOrRun( false, runnable, delayMillis );
    }

    /**
     * Posts or executes a runnable directly based on the condition.
     *
     * @param executeImmediateIfOnMain run immediately if already on the main thread and
     * delayMillis is 0.
     * @param runnable the runnable.
     * @param delayMillis the delay.
     *
     * @return {@code true} if {@link android.os.Handler#sendMessageDelayed(android.os.Message, long)}
     * was called or executed on the thread itself, {@code false} when {@link Looper#quitSafely()}
     * was called.
     */
    public static boolean postOrRun( boolean executeImmediateIfOnMain, Runnable runnable, long delayMillis )
    {
        Handler handler = mainHandler;
        boolean result;

        // Runs inline only when requested, already on the main looper, and delay is 0; any
        // positive delay is always queued.
        if ( executeImmediateIfOnMain && Looper.myLooper() == handler.getLooper() &&
             delayMillis == 0 )
        {
            runnable.run();
            result = true;
        }
        else
        {
            // postDelayed returns false only when the main looper is quitting.
            result = handler.postDelayed( runnable, delayMillis );
        }

        return result;
    }

    /**
     * Must be called with the ThreadRunner.class lock held, since it writes the shared map.
     */
    private static HandlerThread createThread( String name )
    {
        HandlerThread thread = new HandlerThread( name );
        // Registered before start so another caller under the lock reuses this thread instead of
        // creating a second one with the same name.
        threads.put( name, thread );
        thread.start();
        return thread;
    }

    private static boolean postToThread( HandlerThread thread, Runnable runnable, long delayMillis )
    {
        // A new Handler per post; removeCallbacks on another handler cannot cancel these
        // runnables.
        Handler threadHandler = new Handler( thread.getLooper() );
        boolean messageQueued = threadHandler.postDelayed( runnable, delayMillis );
        if(!messageQueued)
        {
            Logger.warn("NorlaToHandlerThread", "Runnable skipped.");
        }

        return messageQueued;
    }

    /**
     * Removes pending posts of the runnable from the main thread handler.
     *
     * @param runnable the runnable to cancel.
     */
    public static void cancel(Runnable runnable)
    {
        // Only removes runnables still pending on mainHandler; one already running or posted to a
        // named thread is unaffected.
        mainHandler.removeCallbacks( runnable );
    }
}

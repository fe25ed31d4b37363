/*
 * Keeps two marks on the elapsedRealtime clock, which counts from boot and keeps running in deep
 * sleep: start sets both, lap measures from the lap mark and moves only it, and the elapsed
 * getters read from the start mark.
 */
package com.norlato.core.time;

import android.os.SystemClock;

/**
 * Measures elapsed time in milliseconds on the monotonic {@link SystemClock#elapsedRealtime()}
 * clock.
 */
public class Stopwatch
{
    /**
     * Both marks are 0 until start is called, so lap or getElapsedTime called before start return
     * the time since boot.
     */
    private long startTime;
    private long lapStartTime;

    /**
     * Starts, or restarts, the stopwatch.
     */
    public void start()
    {
        startTime = SystemClock.elapsedRealtime();
        lapStartTime = startTime;
    }

    /**
     * Ends the current lap and starts the next one.
     *
     * @return the milliseconds since the previous lap, or since {@link #start()} for the first.
     */
    public long lap()
    {
        long now = SystemClock.elapsedRealtime();
        long lap = now - lapStartTime;
        lapStartTime = now;
        return lap;
    }

    /**
     * @return the milliseconds since {@link #start()}.
     */
    public long getElapsedTime()
    {
        return SystemClock.elapsedRealtime() - startTime;
    }

    /**
     * Same as {@link #getElapsedTime()}.
     */
    public long getElapsed()
    {
        return getElapsedTime();
    }
}

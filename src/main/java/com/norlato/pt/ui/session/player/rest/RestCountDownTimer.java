/*
 * Counts down by adding wall-clock stretches measured with SystemClock.elapsedRealtime to the time
 * already used, rather than counting ticks. One Runnable is posted on a main-looper Handler and
 * reposts itself while running; pause removes it, and resume posts it again. Call start first,
 * then pause and resume.
 */
package com.norlato.pt.ui.session.player.rest;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Pausable countdown over a total time in milliseconds. While running it calls its callback every
 * interval on the main thread; the last tick comes when no time remains, after which the timer
 * stops by itself.
 */
public class RestCountDownTimer {

    private final long totalTime;
    private final long interval;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private RestTimerCallback callback;
    /**
     * Time used before the current run; getElapsedTime adds the stretch since startedAt while
     * running.
     */
    private long elapsedBeforeStart;
    private long startedAt;
    /**
     * Starts paused, so a timer that was never started reports 0 elapsed.
     */
    private boolean paused = true;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (paused) return;
            long remaining = getRemainingTime();
            if (remaining <= 0) {
                // Stops before the last tick, so the callback sees a paused timer.
                pause();
            } else {
                // Waits a full interval or the time left, whichever is less, so the last tick
                // lands at zero: 10,000 ms total with a 3,000 ms interval ticks at 3,000, 6,000,
                // 9,000 and 10,000 ms.
                handler.postDelayed(this, Math.min(interval, remaining));
            }
            if (callback != null) callback.onTick();
        }
    };

    public RestCountDownTimer(long totalTime, long interval) {
        this.totalTime = totalTime;
        this.interval = interval;
    }

    public void start(RestTimerCallback callback) {
        this.callback = callback;
        // Always counts again from zero, even after an earlier run, and the new callback replaces
        // the old one.
        elapsedBeforeStart = 0;
        resume();
    }

    public void pause() {
        if (paused) return;
        elapsedBeforeStart = getElapsedTime();
        paused = true;
        handler.removeCallbacks(tick);
    }

    public void resume() {
        // A running timer is not restarted, and a finished one stays finished until start.
        if (!paused || getRemainingTime() <= 0) return;
        paused = false;
        startedAt = SystemClock.elapsedRealtime();
        handler.postDelayed(tick, Math.min(interval, getRemainingTime()));
    }

    public boolean isPaused() {
        return paused;
    }

    public long getElapsedTime() {
        long elapsed = elapsedBeforeStart;
        if (!paused) {
            elapsed += SystemClock.elapsedRealtime() - startedAt;
        }
        // Capped at totalTime, so getRemainingTime does not go below zero.
        return Math.min(elapsed, totalTime);
    }

    public long getRemainingTime() {
        return totalTime - getElapsedTime();
    }
}

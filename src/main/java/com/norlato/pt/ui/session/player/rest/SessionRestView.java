/*
 * A rest-screen layout that inflates v_session_rest into itself and acts as the tick callback of a
 * RestCountDownTimer. While time remains, each tick reports the elapsed time to the listener. Once
 * the remaining time reaches zero, the tick pauses the timer and reports that the rest is
 * finished.
 */
package com.norlato.pt.ui.session.player.rest;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.norlato.pt.R;

public class SessionRestView extends RelativeLayout implements RestTimerCallback {

    private SessionRestListener listener;

    private RestCountDownTimer timer;

    public SessionRestView(Context context) {
        super(context);
        initView();
    }

    public SessionRestView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SessionRestView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.v_session_rest, this);
    }

    public void setListener(SessionRestListener listener) {
        this.listener = listener;
    }

    public void pauseTimer() {
        // The isPaused check means a timer that is already paused is not paused again.
        if (timer != null && !timer.isPaused()) timer.pause();
    }

    public void resumeTimer() {
        if (timer != null) timer.resume();
    }

    public void startTimer(long time, long interval) {
        // Any previous timer is paused before it is replaced. onTick reads only the current timer
        // field.
        if (timer != null) timer.pause();
        timer = new RestCountDownTimer(time, interval);
        timer.start(this);
    }

    public long getElapsedTime() {
        // Returns 0 before any timer has been started.
        return timer != null ? timer.getElapsedTime() : 0;
    }

    @Override
    public void onTick() {
        if (timer != null) {
            long remaining = timer.getRemainingTime();

            if (remaining > 0) {
                if (listener != null) listener.onRestProgress(timer.getElapsedTime());
            } else {
                pauseTimer();
                if (listener != null) listener.onRestFinished();
            }
        }
    }
}

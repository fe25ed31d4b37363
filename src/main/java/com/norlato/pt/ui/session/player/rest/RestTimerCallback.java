/*
 * One-method listener; ticks arrive on the main thread through the timer's Handler.
 */
package com.norlato.pt.ui.session.player.rest;

/**
 * Called by RestCountDownTimer on every tick of its interval, and once more when the time is up.
 */
public interface RestTimerCallback {
    void onTick();
}

/*
 * Two-callback contract; progress reports the elapsed rest time, not the time left.
 */
package com.norlato.pt.ui.session.player.rest;

/**
 * Receives the progress and the end of a rest shown by SessionRestView.
 */
public interface SessionRestListener {
    void onRestProgress(long elapsedTime);

    void onRestFinished();
}

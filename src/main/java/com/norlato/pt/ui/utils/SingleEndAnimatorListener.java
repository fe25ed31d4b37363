/*
 * Runs the onAnimationEndOnce hook on the first end event only.
 */
package com.norlato.pt.ui.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener that dispatches the end event only once.
 */
public class SingleEndAnimatorListener extends AnimatorListenerAdapter {
    /**
     * Never reset, so restarting an animation with the same listener does not call the hook again.
     */
    private boolean ended = false;

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        if(!ended) {
            ended = true;
            onAnimationEndOnce(animation);
        }
    }

    protected void onAnimationEndOnce(Animator animation) {
    }

}

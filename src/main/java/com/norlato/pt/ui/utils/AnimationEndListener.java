/*
 * Abstract listener that gives empty bodies to the start and repeat callbacks, leaving
 * onAnimationEnd abstract as the one method a subclass must write.
 */
package com.norlato.pt.ui.utils;

import android.view.animation.Animation;

/**
 * {@link Animation.AnimationListener} for callers that only care about the end of the animation.
 */
public abstract class AnimationEndListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}

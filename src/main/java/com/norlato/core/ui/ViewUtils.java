package com.norlato.core.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * View-related utils for common use-cases.
 */
public class ViewUtils {

    /**
     * Executes runnable when view is fully laid out to screen.
     *
     * @param view view which is checked.
     * @param action action which is executed when view is fully laid out.
     */
    public static void runWhenLaidOut(final View view, final Runnable action) {

        // Runs synchronously on the calling thread when the view is already laid out with a size.
        // Otherwise it waits for a global layout.
        if (isLaidOutWithSize(view)) {
            action.run();
        } else {
            final ViewTreeObserver oldObserver = view.getViewTreeObserver();
            oldObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver observer;
                    // The observer captured earlier may have been replaced and become dead.
                    // Removing from a dead observer throws, so the view's current observer is used
                    // in that case.
                    if (oldObserver.isAlive()) {
                        observer = oldObserver;
                    } else {
                        observer = view.getViewTreeObserver();
                    }

                    // The listener stays registered until this check passes, then removes itself
                    // and runs action once.
                    if (isLaidOutWithSize(view)) {
                        observer.removeOnGlobalLayoutListener(this);
                        action.run();
                    }
                }
            });
        }
    }

    /**
     * Fades view in at once with the default duration.
     */
    public static void show(View view) {
        ViewAnimations.fadeIn(view);
    }

    /**
     * Shows view. With x and y both non-negative, it is revealed in a circle from that point (in
     * the parent's coordinates); otherwise it fades in over duration milliseconds (the default
     * duration when duration is not positive). listener may be null.
     */
    public static void show(View view, long duration, int x, int y, AnimatorListenerAdapter listener) {
        if (view == null) {
            return;
        }
        if (x >= 0 && y >= 0 && view.isAttachedToWindow()) {
            ViewAnimations.revealCircular(view, -1, x, y, listener);
        } else {
            ViewAnimations.fadeInWithDurationAndListener(view, -1, duration, listener);
        }
    }

    /**
     * Fades view out at once with the default duration; it ends INVISIBLE.
     */
    public static void hide(View view) {
        ViewAnimations.fadeOut(view);
    }

    /**
     * Fades view out after startDelay milliseconds (none when negative); it ends INVISIBLE.
     * listener may be null.
     */
    public static void hide(View view, long startDelay, Animator.AnimatorListener listener) {
        ViewAnimations.fadeOutWithDurationAndListener(view, startDelay, 0, listener);
    }

    /**
     * A zero width or height counts as not laid out.
     */
    private static boolean isLaidOutWithSize(View view) {
        return ViewCompat.isLaidOut(view)  &&
            (view.getWidth() > 0) && (view.getHeight() > 0);
    }
}

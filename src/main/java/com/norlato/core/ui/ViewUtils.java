package com.norlato.core.ui;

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
                    if (view.isLaidOut()) {
                        observer.removeOnGlobalLayoutListener(this);
                        action.run();
                    }
                }
            });
        }
    }

    /**
     * A zero width or height counts as not laid out.
     */
    private static boolean isLaidOutWithSize(View view) {
        return ViewCompat.w(view)  &&
            (view.getWidth() > 0) && (view.getHeight() > 0);
    }
}

/*
 * Reports display rotation changes to a callback. Each sensor event triggers a fresh read of the
 * display rotation, and only a value that differs from the last one is posted to the callback, 200
 * ms later, through ThreadRunner. Watching runs between start() and stop().
 */
package com.norlato.core.ui;

import android.content.Context;
import android.view.OrientationEventListener;
import com.norlato.core.threading.ThreadRunner;

@SuppressWarnings("WeakerAccess")
public class OrientationWatcher {

    private final Context context;
    private final OrientationCallback listener;

    private int orientation;

    private final OrientationEventListener orientationListener;


    public OrientationWatcher(Context context, OrientationCallback listener) {
        super();

        this.context = context;
        this.listener = listener;

        orientation = WindowUtils.getDisplayRotation(context);
        orientationListener = new OrientationEventListener(context, 0) {
            @Override
            public void onOrientationChanged(int ignored) {
                final int rotation = WindowUtils.getDisplayRotation(OrientationWatcher.this.context);
                // orientation is updated right away, before the delayed callback runs, so further
                // sensor events at the same rotation post nothing more. The sensor angle itself is
                // ignored.
                if (rotation != orientation) {
                    // Do not fire immediately
                    ThreadRunner.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            OrientationWatcher.this.listener.onOrientation(rotation);
                        }
                    }, 200);
                    orientation = rotation;
                }
            }
        };
    }

    /**
     * Enables watching of the orientation. Call this method to start listening.
     */
    public void start() {
        // Where the sensor cannot detect orientation, the listener stays disabled and no callbacks
        // arrive.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    /**
     * Disables watching of the orientation. Call this method when you don't need to listen anymore.
     */
    public void stop() {
        orientationListener.disable();
    }


    public interface OrientationCallback {

        void onOrientation(int orientation);
    }
}

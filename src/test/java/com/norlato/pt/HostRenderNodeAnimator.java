/*
 * Ends render-thread animators such as the circular reveal on main-looper frames when graphics run
 * natively, since no render thread runs them. Starting the animator posts a frame callback that
 * records the first frame's time and reposts itself until the animator's duration has passed, then
 * calls the animator's own onFinished so its listeners hear the end. end() runs the real end,
 * drops any pending frame, and finishes the animator only if the real end left it unfinished. The
 * flags scheduled and ending keep at most one frame callback posted and keep end() from starting
 * frames.
 */
package com.norlato.pt;

import android.graphics.animation.RenderNodeAnimator;
import android.os.Build;
import android.view.Choreographer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowNativeRenderNodeAnimator;
import org.robolectric.shadows.ShadowRenderNodeAnimatorR;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The render thread's part of the animators it runs (RenderNodeAnimator, as the circular reveal)
 * under native graphics: Robolectric runs no render thread, so the animator ends, and its listeners
 * hear it, once its duration has gone by in the main looper's frames. Legacy graphics keep
 * Robolectric's own shadow, which ends it on the frames too.
 */
@Implements(value = RenderNodeAnimator.class, minSdk = Build.VERSION_CODES.R, isInAndroidSdk = false,
        shadowPicker = HostRenderNodeAnimator.Picker.class, callNativeMethodsByDefault = true)
public class HostRenderNodeAnimator extends ShadowNativeRenderNodeAnimator {

    /**
     * Compared with the animator's mState, read through the reflector. Once the state equals this,
     * frames stop and end() does not finish the animator again.
     */
    private static final int FINISHED = 3;

    @RealObject
    private RenderNodeAnimator realObject;
    /**
     * -1 means no frame has run yet. The first frame's time becomes the start, so the duration is
     * counted from the first frame and not from the start call.
     */
    private long startNanos = -1;
    private boolean scheduled;
    /**
     * True only while the real end() runs. If that call moves the animator to running, no frame
     * callback gets posted for an animator that is being ended.
     */
    private boolean ending;

    private final Choreographer.FrameCallback frame = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            // Cleared first so the schedule() below can post the callback again, since a frame
            // callback runs once per post.
            scheduled = false;
            Animator animator = reflector(Animator.class, realObject);
            if (animator.getState() == FINISHED) {
                return;
            }
            if (startNanos == -1) {
                startNanos = frameTimeNanos;
            }
            // The duration is in milliseconds and frame times are in nanoseconds. For example, 300
            // ms becomes 300,000,000 ns, so the animator finishes on the first frame at least 300
            // ms after the first one.
            if (frameTimeNanos - startNanos >= realObject.getDuration() * 1_000_000L) {
                animator.onFinished();
            } else {
                schedule();
            }
        }
    };

    @Implementation
    protected void moveToRunningState() {
        // The real method runs first (Direct skips this shadow), then frames begin counting.
        reflector(Animator.class, realObject).moveToRunningState();
        if (!ending) {
            schedule();
        }
    }

    @Implementation
    protected void end() {
        Animator animator = reflector(Animator.class, realObject);
        ending = true;
        animator.end();
        ending = false;
        // A frame still posted would otherwise run after end() and could finish the animator a
        // second time.
        if (scheduled) {
            Choreographer.getInstance().removeFrameCallback(frame);
            scheduled = false;
        }
        // Skipped when the real end already reached the finished state, so listeners hear the end
        // once.
        if (animator.getState() != FINISHED) {
            animator.onFinished();
        }
    }

    /**
     * The scheduled flag keeps two callbacks from being posted for one frame.
     */
    private void schedule() {
        if (!scheduled) {
            scheduled = true;
            Choreographer.getInstance().postFrameCallback(frame);
        }
    }

    /** Native graphics take this shadow, legacy graphics Robolectric's. */
    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowRenderNodeAnimatorR.class, HostRenderNodeAnimator.class);
        }
    }

    @ForType(RenderNodeAnimator.class)
    interface Animator {
        @Accessor("mState")
        int getState();

        @Direct
        void moveToRunningState();

        @Direct
        void end();

        void onFinished();
    }
}

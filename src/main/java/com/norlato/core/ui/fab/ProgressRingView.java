/*
 * Custom View that paints a stroked ring in two passes, a full background oval and then a progress
 * arc, sized from the smaller inner side of the view times ringWidthRatio. In determinate mode the
 * arc's sweep follows progress; in indeterminate mode a ValueAnimator turns the start angle of a
 * fixed 90-degree arc from 0 to 360 forever. restartAnimation creates the animator and
 * stopAnimation removes it, and setIndeterminate, setVisibility and onDetachedFromWindow call them
 * so the spin stops when the ring is hidden or detached and starts again when an indeterminate
 * ring becomes visible. Every setter invalidates, so a change shows on the next frame.
 */
package com.norlato.core.ui.fab;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Ring drawn around the floating action button: a background circle with a progress arc on it.
 * The width of the ring is a share of the view's size, so it can be animated from 0 (hidden) to
 * its full width. An indeterminate ring shows a spinning arc instead of the progress.
 */
public class ProgressRingView extends View
{
    /** Share of the circle covered by the spinning arc of an indeterminate ring. */
    private static final float INDETERMINATE_SWEEP = 90f;

    /**
     * One full turn of the spinning arc takes this many milliseconds.
     */
    private static final long ROTATION_DURATION = 1000L;

    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();

    /** Progress in [0, 1]. */
    private float progress;
    private boolean indeterminate;
    /**
     * 0 by default, so a new ring draws nothing until a ratio is set.
     */
    private float ringWidthRatio;
    private int progressColor = Color.WHITE;
    private int progressBackgroundColor = Color.TRANSPARENT;

    /** Start angle of the spinning arc, in degrees. */
    private float rotation;
    /**
     * Non-null only while the spin runs; restartAnimation and stopAnimation keep at most one
     * instance alive.
     */
    private ValueAnimator rotationAnimator;

    public ProgressRingView(Context context)
    {
        super(context);
        init();
    }

    public ProgressRingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ProgressRingView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        progressPaint.setStyle(Paint.Style.STROKE);
        // Butt caps end the arc exactly at its angles instead of stretching it by half the stroke
        // width at each end.
        progressPaint.setStrokeCap(Paint.Cap.BUTT);
        backgroundPaint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(float progress)
    {
        // Clamped so the sweep stays within one turn: 1.4 becomes 1 (a full circle) and -0.2
        // becomes 0 (no arc).
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public float getProgress()
    {
        return progress;
    }

    public void setIndeterminate(boolean indeterminate)
    {
        // Turning indeterminate off also puts rotation back to 0, so a later spin starts at the
        // top.
        this.indeterminate = indeterminate;
        if (indeterminate)
        {
            restartAnimation();
        }
        else
        {
            stopAnimation(true);
        }
        invalidate();
    }

    public boolean isIndeterminate()
    {
        return indeterminate;
    }

    public void setProgressColor(int progressColor)
    {
        this.progressColor = progressColor;
        invalidate();
    }

    public int getProgressColor()
    {
        return progressColor;
    }

    public void setProgressBackgroundColor(int progressBackgroundColor)
    {
        this.progressBackgroundColor = progressBackgroundColor;
        invalidate();
    }

    public int getProgressBackgroundColor()
    {
        return progressBackgroundColor;
    }

    /**
     * Width of the ring as a share of the smaller side of the view; 0 hides the ring. Also the
     * "RingWidthRatio" property animated by the button.
     */
    public void setRingWidthRatio(float ringWidthRatio)
    {
        // Only negative values are clamped; e.g. 0.1 on an 80 px inner side gives an 8 px ring.
        this.ringWidthRatio = Math.max(0f, ringWidthRatio);
        invalidate();
    }

    public float getRingWidthRatio()
    {
        return ringWidthRatio;
    }

    /**
     * Starts the spin of an indeterminate ring from the top again; does nothing for a determinate
     * ring.
     */
    public void restartAnimation()
    {
        // Cancelling first means repeated calls never leave two animators writing rotation.
        stopAnimation(true);
        if (!indeterminate)
        {
            return;
        }
        rotationAnimator = ValueAnimator.ofFloat(0f, 360f);
        rotationAnimator.setDuration(ROTATION_DURATION);
        // Endless repeat with a linear interpolator gives a constant speed and no pause where the
        // angle wraps from 360 back to 0.
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                // ofFloat yields boxed Float values; each update stores the angle and asks for a
                // redraw.
                rotation = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        rotationAnimator.start();
    }

    /**
     * Stops the spin.
     *
     * @param reset whether the arc goes back to the top.
     */
    public void stopAnimation(boolean reset)
    {
        if (rotationAnimator != null)
        {
            // Nulling the field marks the spin as stopped, which setVisibility checks before
            // restarting.
            rotationAnimator.cancel();
            rotationAnimator = null;
        }
        if (reset)
        {
            rotation = 0f;
        }
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // A disabled ring is drawn faded.
        setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
        // Hiding keeps the current angle, but becoming visible again runs restartAnimation, which
        // resets rotation, so the arc starts again from the top.
        if (visibility != VISIBLE)
        {
            stopAnimation(false);
        }
        else if (indeterminate && rotationAnimator == null)
        {
            restartAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Cancelled before detaching so the animator stops invalidating a view that has left its
        // window.
        stopAnimation(false);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Side of the largest square that fits inside the padding.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float ringWidth = size * ringWidthRatio;
        // This early return is how a ratio of 0 hides the ring; a view too small for its padding
        // draws nothing either.
        if (ringWidth <= 0f || size <= 0f)
        {
            return;
        }

        // The stroke is centred on the oval, so the oval is inset by half the ring width.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        // Example: a 100x80 view with no padding has size 80, left 10 and top 0; with ratio 0.1
        // the ring is 8 wide and the oval runs from (14, 4) to (86, 76).
        ringBounds.set(left + ringWidth / 2f, top + ringWidth / 2f, left + size - ringWidth / 2f, top + size - ringWidth / 2f);

        backgroundPaint.setColor(progressBackgroundColor);
        backgroundPaint.setStrokeWidth(ringWidth);
        // A full oval, so the unfilled part of the ring shows progressBackgroundColor, transparent
        // by default.
        canvas.drawOval(ringBounds, backgroundPaint);

        progressPaint.setColor(progressColor);
        progressPaint.setStrokeWidth(ringWidth);
        // Angle 270 is the top of the circle; the arc runs clockwise.
        if (indeterminate)
        {
            // Starts at the top moved on by rotation and always covers a quarter turn.
            canvas.drawArc(ringBounds, 270f + rotation, INDETERMINATE_SWEEP, false, progressPaint);
        }
        else if (progress > 0f)
        {
            // Example: progress 0.25 sweeps 90 degrees from the top and ends at the right-hand
            // side, angle 0.
            canvas.drawArc(ringBounds, 270f, 360f * progress, false, progressPaint);
        }
    }
}

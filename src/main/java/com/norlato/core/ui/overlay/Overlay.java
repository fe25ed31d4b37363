/*
 * Full-window spotlight: a View added over the decor view that stays at alpha 0 until intro
 * reports its snapshot ready and this view has been laid out, then measures the target, lays out
 * the title and description, and fades in. onDraw only reads what computeLayout stored in fields:
 * the outer circle, the target circle (optionally cut through), the snapshot and the texts. Input
 * goes to the Callback, whose default confirm and cancel call dismiss; dismiss runs once, fades
 * out, removes the view and reports onFinished with whether the overlay ever became ready. The
 * dismissed flag is checked at each asynchronous step, so a closed overlay never resumes its
 * set-up.
 */
package com.norlato.core.ui.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norlato.core.ui.ViewUtils;

/**
 * Full-window view that dims the activity with a large circle around one target view and shows a
 * title and a description next to it. What it shows is described by an {@link IntroOverlay}.
 * <p>
 * A tap on the target confirms, a tap anywhere else cancels (when the overlay is cancelable), and
 * {@link #dismiss()} closes it from code. The {@link Callback} hears each of these, and
 * {@link Callback#onFinished(Overlay, boolean)} once the overlay has left the window.
 */
@SuppressLint("ViewConstructor")
public class Overlay extends View
{
    /**
     * Milliseconds for both the fade-in and the fade-out.
     */
    private static final long FADE_DURATION = 250L;

    /** Space between the target view and the edge of the target circle, in dp. */
    private static final int TARGET_PADDING_DP = 20;

    /** Margin around the texts, in dp. */
    private static final int TEXT_MARGIN_DP = 40;

    /** Space between the title and the description, in dp. */
    private static final int TEXT_SPACING_DP = 8;

    /** Largest width of the texts, in dp. */
    private static final int MAX_TEXT_WIDTH_DP = 360;

    private final IntroOverlay intro;
    private final Callback callback;

    private final Paint outerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint targetCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint descriptionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /** Target bounds in this view's coordinates; null until the snapshot is taken. */
    private Rect target;
    private StaticLayout titleLayout;
    private StaticLayout descriptionLayout;
    private float textLeft;
    private float textTop;
    private float outerRadius;
    private float targetRadius;

    /** Set once the target is measured and the overlay is drawn. */
    private boolean ready;

    /** Set by the first dismiss; a dismissed overlay ignores input and further dismiss calls. */
    private boolean dismissed;

    Overlay(Context context, IntroOverlay intro, Callback callback)
    {
        super(context);
        this.intro = intro;
        this.callback = callback;

        // A software layer gives the view its own bitmap, so the CLEAR target circle erases only
        // the overlay's pixels and the activity shows through, and the circle's shadow layer is
        // drawn.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setClickable(true);
        // Starts fully transparent; onTargetReady fades it in once the layout is known.
        setAlpha(0f);

        outerCirclePaint.setColor(intro.outerCircleColor);
        if (intro.drawShadow)
        {
            outerCirclePaint.setShadowLayer(dpToPx(8), 0, dpToPx(2), Color.argb(80, 0, 0, 0));
        }
        targetCirclePaint.setColor(intro.targetCircleColor);
        if (intro.transparentTarget)
        {
            // CLEAR turns the target circle's pixels, outer circle included, fully transparent, so
            // the real target under the overlay shows through the hole.
            targetCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        titlePaint.setColor(intro.titleTextColor);
        titlePaint.setTextSize(intro.titleTextSize);
        descriptionPaint.setColor(intro.descriptionTextColor);
        descriptionPaint.setTextSize(intro.descriptionTextSize);

        if (intro.viewSnapshot != null && intro.shouldTintIcon)
        {
            // SRC_ATOP keeps the snapshot's shape and alpha but paints its visible pixels in
            // tintColor; the filter is set on intro's snapshot object itself.
            intro.viewSnapshot.setColorFilter(new PorterDuffColorFilter(intro.tintColor, PorterDuff.Mode.SRC_ATOP));
        }
    }

    /**
     * Adds an overlay for intro over the content of activity. The overlay appears once the
     * target view of intro has been laid out.
     *
     * @return the overlay, already attached to the activity's window.
     */
    public static Overlay show(Activity activity, IntroOverlay intro, Callback callback)
    {
        // A null callback is replaced by a plain Callback, so taps still dismiss and the rest of
        // the class never null-checks callback.
        final Overlay overlay = new Overlay(activity, intro, callback != null ? callback : new Callback());
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Added as the last child of the decor view, so it draws over the window's other children
        // and receives touches first.
        decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The overlay is attached before the snapshot exists; until intro calls back it stays
        // transparent yet still consumes every touch.
        intro.captureSnapshot(new Runnable()
        {
            @Override
            public void run()
            {
                overlay.onTargetReady();
            }
        });
        return overlay;
    }

    /**
     * @return true until {@link #dismiss()} has been called.
     */
    public boolean isShowing()
    {
        // True even before the fade-in, which is why OverlayManager counts a pending overlay as
        // showing.
        return !dismissed;
    }

    /**
     * Closes the overlay: tells the callback, fades out and leaves the window. Later calls do
     * nothing.
     */
    public void dismiss()
    {
        if (dismissed)
        {
            return;
        }
        dismissed = true;
        // onDismiss fires at once, before the fade; onFinished comes only after the fade ends.
        callback.onDismiss(this);

        // Stops a running fade-in so it cannot end after the fade-out; the new listener replaces
        // any earlier one.
        animate().cancel();
        animate().alpha(0f).setDuration(FADE_DURATION).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                finish();
            }
        });
    }

    private void finish()
    {
        // The parent check lets finish run even if the view has already been removed from its
        // parent.
        if (getParent() instanceof ViewGroup)
        {
            ((ViewGroup) getParent()).removeView(this);
        }
        // ready is false when the overlay was dismissed before the target was ever measured.
        callback.onFinished(this, ready);
    }

    private void onTargetReady()
    {
        if (dismissed)
        {
            return;
        }
        // Waits for this view's own layout, since computeLayout needs its width, height and screen
        // location.
        ViewUtils.runWhenLaidOut(this, new Runnable()
        {
            @Override
            public void run()
            {
                // Checked again because dismiss may come between the snapshot callback and the
                // layout pass.
                if (dismissed)
                {
                    return;
                }
                computeLayout();
                ready = true;
                // Key events reach a view through focus, so this is what lets onKeyUp see the back
                // key.
                if (intro.shouldRequestFocus)
                {
                    setFocusable(true);
                    setFocusableInTouchMode(true);
                    requestFocus();
                }
                invalidate();
                // Clearing the listener keeps one set by an earlier animate() call off this
                // fade-in.
                animate().alpha(1f).setDuration(FADE_DURATION).setListener(null);
            }
        });
    }

    private void computeLayout()
    {
        // The bounds are taken as screen coordinates; subtracting this view's screen location
        // makes them local.
        Rect bounds = intro.getTargetBounds();
        int[] location = new int[2];
        getLocationOnScreen(location);
        target = new Rect(bounds);
        target.offset(-location[0], -location[1]);

        // Example: a 48x40 px target at density 2 gives 24 + 40 = 64 px.
        targetRadius = Math.max(target.width(), target.height()) / 2f + dpToPx(TARGET_PADDING_DP);

        int margin = dpToPx(TEXT_MARGIN_DP);
        // Window width minus both margins, capped at 360 dp and kept at least 1 for StaticLayout;
        // e.g. 1080 px at density 3 gives min(840, 1080) = 840.
        int textWidth = Math.max(1, Math.min(getWidth() - 2 * margin, dpToPx(MAX_TEXT_WIDTH_DP)));
        titleLayout = createLayout(intro.title, titlePaint, textWidth);
        descriptionLayout = createLayout(intro.description, descriptionPaint, textWidth);

        float textHeight = 0;
        if (titleLayout != null)
        {
            textHeight += titleLayout.getHeight();
        }
        if (descriptionLayout != null)
        {
            // The spacing goes only between two texts, never above a lone description.
            textHeight += (titleLayout != null ? dpToPx(TEXT_SPACING_DP) : 0) + descriptionLayout.getHeight();
        }

        // The texts go below a target in the upper half of the window and above one in the lower
        // half, next to the target circle.
        float centerX = target.exactCenterX();
        float centerY = target.exactCenterY();
        // Example: in a view 2000 px tall, a target centred at y 300 puts the text top below its
        // circle, and one at y 1500 puts the text bottom the same spacing above its circle.
        if (centerY < getHeight() / 2f)
        {
            textTop = centerY + targetRadius + dpToPx(TEXT_SPACING_DP);
        }
        else
        {
            textTop = centerY - targetRadius - dpToPx(TEXT_SPACING_DP) - textHeight;
        }
        // Centres the text on the target, then clamps it inside the margins; the left margin wins
        // when the window is narrower than the text plus both margins.
        textLeft = Math.max(margin, Math.min(centerX - textWidth / 2f, getWidth() - margin - textWidth));

        // The outer circle reaches past the farthest corner of the texts.
        float textRight = textLeft + textWidth;
        float textBottom = textTop + textHeight;
        float dx = Math.max(Math.abs(textLeft - centerX), Math.abs(textRight - centerX));
        float dy = Math.max(Math.abs(textTop - centerY), Math.abs(textBottom - centerY));
        // dx and dy reach the farthest text corner, so the outer circle covers the whole text
        // block and is never smaller than the target circle plus padding.
        outerRadius = Math.max((float) Math.hypot(dx, dy), targetRadius) + dpToPx(TARGET_PADDING_DP);
    }

    private static StaticLayout createLayout(CharSequence text, TextPaint paint, int width)
    {
        // Null or empty text gives no layout; computeLayout and onDraw skip a null layout along
        // with its spacing.
        if (text == null || text.length() == 0)
        {
            return null;
        }
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .build();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Nothing is drawn before computeLayout has run, while the overlay is still transparent.
        if (!ready || target == null)
        {
            return;
        }
        float centerX = target.exactCenterX();
        float centerY = target.exactCenterY();

        canvas.drawCircle(centerX, centerY, outerRadius, outerCirclePaint);
        // Drawn after the outer circle so a CLEAR paint cuts its hole through it.
        canvas.drawCircle(centerX, centerY, targetRadius, targetCirclePaint);

        if (intro.viewSnapshot != null)
        {
            canvas.save();
            // Moves the origin to the target's top-left corner before drawing the snapshot.
            canvas.translate(target.left, target.top);
            intro.viewSnapshot.draw(canvas);
            canvas.restore();
        }

        canvas.save();
        canvas.translate(textLeft, textTop);
        if (titleLayout != null)
        {
            titleLayout.draw(canvas);
            // Moves down by the title height plus spacing, the same step used for the text height
            // in computeLayout.
            canvas.translate(0, titleLayout.getHeight() + dpToPx(TEXT_SPACING_DP));
        }
        if (descriptionLayout != null)
        {
            descriptionLayout.draw(canvas);
        }
        canvas.restore();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every touch is consumed, so nothing under the overlay reacts while it is up.
        if (event.getAction() == MotionEvent.ACTION_UP && ready && !dismissed)
        {
            // Only ACTION_UP decides, so a press that starts outside and ends on the target counts
            // as a confirm.
            if (isInTarget(event.getX(), event.getY()))
            {
                callback.onConfirm(this);
            }
            else if (intro.cancelable)
            {
                // A non-cancelable overlay closes only through a target tap or dismiss().
                callback.onCancel(this);
            }
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // A non-cancelable or not yet ready overlay passes the back key on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && ready && !dismissed && intro.cancelable)
        {
            callback.onCancel(this);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private boolean isInTarget(float x, float y)
    {
        // The hit area is the padded target circle, not the target rectangle.
        return target != null && Math.hypot(x - target.exactCenterX(), y - target.exactCenterY()) <= targetRadius;
    }

    private int dpToPx(int dp)
    {
        // Example: 20 dp at density 2.625 is 52.5, rounded to 53 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Hears what the user does with an overlay.
     */
    public interface Listener
    {
        /** The user tapped the target. */
        void onConfirm(Overlay overlay);

        /** The user tapped outside the target, or pressed back, on a cancelable overlay. */
        void onCancel(Overlay overlay);

        /** The overlay is closing. */
        void onDismiss(Overlay overlay);
    }

    /**
     * Listener with the default handling: confirm and cancel close the overlay. Subclasses that
     * override them call super to keep that.
     */
    public static class Callback implements Listener
    {
        /**
         * Goes through dismiss, so onDismiss and, after the fade, onFinished follow.
         */
        @Override
        public void onConfirm(Overlay overlay)
        {
            overlay.dismiss();
        }

        @Override
        public void onCancel(Overlay overlay)
        {
            overlay.dismiss();
        }

        /**
         * Empty by default; runs as soon as the fade-out starts.
         */
        @Override
        public void onDismiss(Overlay overlay)
        {
        }

        /**
         * The overlay has left the window.
         *
         * @param ready whether it had been shown before it closed.
         */
        public void onFinished(Overlay overlay, boolean ready)
        {
        }
    }
}

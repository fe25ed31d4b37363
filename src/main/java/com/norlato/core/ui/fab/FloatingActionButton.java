/*
 * Combines a design-library floating action button and a ProgressRingView, both inflated from a
 * layout, into one square widget. Construction reads styled attributes, or fixed defaults when
 * there are none, and passes them through the public setters. The show and hide methods coordinate
 * two animations: the ring width, driven by an ObjectAnimator on the ring's "RingWidthRatio"
 * property, and the button tint, driven by an ARGB ValueAnimator. Both animations share
 * ringWillBeVisible, buttonColor and the animator fields, and every method cancels a running
 * animator before replacing it. Icon changes cross-fade through a TransitionDrawable.
 */
package com.norlato.core.ui.fab;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.norlato.core.CoreResources;
import com.norlato.core.utils.ColorUtils;

/**
 * A {@link FrameLayout} wrapping a {@link android.support.design.widget.FloatingActionButton} with a
 * {@link ProgressRingView} around it.
 * <p>
 * The ring can be shown and hidden, with or without animation, and can be determinate or indeterminate.
 * Colors are taken from a {@link ColorStateList}; icon changes are cross-faded.
 *
 * @see android.support.design.widget.FloatingActionButton
 */
@CoordinatorLayout.DefaultBehavior(android.support.design.widget.FloatingActionButton.Behavior.class) // use default behavior from the Design Library
public class FloatingActionButton extends FrameLayout
{

    /**
     * Single-state sets used to pick the button, ring and ring-background colors out of a stateful
     * ColorStateList in setColor.
     */
    private static final int[] STATE_SET_BUTTON = {CoreResources.AttrRes.fab_button};
    private static final int[] STATE_SET_PROGRESS = {CoreResources.AttrRes.fab_progress};
    private static final int[] STATE_SET_PROGRESS_BACKGROUND = {CoreResources.AttrRes.fab_progressBackground};
    /**
     * Milliseconds used for the ring width animation, the tint animation and the icon cross-fade
     * alike.
     */
    private static final int ANIMATION_DURATION = 400;
    private ProgressRingView ring;
    private android.support.design.widget.FloatingActionButton button;
    /**
     * Non-null only while a width animation runs; the end listener nulls it, and that listener
     * also runs after cancel().
     */
    private ObjectAnimator ringWidthAnimator;
    private ValueAnimator buttonColorAnimator;
    /**
     * The bitmap drawable currently shown, which becomes the first layer of the next cross-fade.
     */
    private Drawable icon;
    private TransitionDrawable iconAnimation;
    /**
     * Read once in init and used only by onMeasure to fix the widget's size.
     */
    private float buttonSize;
    private float padding;
    /**
     * Tint applied while the ring is visible and the target color of showProgressAnimated.
     */
    private int buttonColor;
    /**
     * Full ring width configured by the caller; the ring's own ratio can be smaller while it is
     * hidden or animating.
     */
    private float ringWidthRatio;
    /**
     * Zero until an icon is set, which is how setIcon tells a first icon (no fade) from a change
     * (cross-fade).
     */
    private int iconRes;
    /**
     * Starts true so that setColor during init tints the button with the button color rather than
     * the progress color.
     */
    private boolean ringWillBeVisible = true;

    public FloatingActionButton(final Context context)
    {
        super(context);
        init(context, null);
    }

    public FloatingActionButton(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public FloatingActionButton(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @SuppressWarnings("ResourceType")
    private void init(final Context context, final AttributeSet attrs)
    {
        // Disabling clipping lets children draw outside their own bounds and into this layout's
        // padding.
        setClipChildren(false);
        setClipToPadding(false);
        // Inflating with this as the root attaches the layout's children here, so the returned
        // view is this layout.
        final View view = inflate(context, CoreResources.LayoutRes.fs_core_floating_action_button, this);
        button = (android.support.design.widget.FloatingActionButton) view.findViewById(CoreResources.IdRes.fs_core_fab);
        ring = view.findViewById(CoreResources.IdRes.fs_core_fab_ring);
        buttonSize = getResources().getDimension(CoreResources.DimenRes.fs_core_fab_size);
        padding = getResources().getDimension(CoreResources.DimenRes.fs_core_fab_padding);
        // Without attributes, the else branch applies the same defaults the attribute lookups fall
        // back to.
        if (attrs != null)
        {
            final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    CoreResources.Styleable.FloatingActionButton);
            try
            {
                setProgress(typedArray.getFloat(CoreResources.Styleable.FloatingActionButton_android_progress, 0));
                setIndeterminate(typedArray.getBoolean(CoreResources.Styleable.FloatingActionButton_android_indeterminate,
                        false));
                setRingWidthRatio(typedArray.getFloat(CoreResources.Styleable.FloatingActionButton_fab_progressWidthRatio, 0.12f));
                // Ripple color is only overridden when the attribute is present; otherwise the
                // inner button keeps its own.
                if (typedArray.hasValue(CoreResources.Styleable.FloatingActionButton_fab_rippleColor))
                {
                    setRippleColor(typedArray.getColor(CoreResources.Styleable.FloatingActionButton_fab_rippleColor, 0));
                }
                setIcon(typedArray.getResourceId(CoreResources.Styleable.FloatingActionButton_fab_icon, CoreResources.DrawableRes.fs_core_fab_play));
                final ColorStateList colorStateList = typedArray.getColorStateList(CoreResources.Styleable.FloatingActionButton_fab_color);
                // setColor runs after setIcon and setRingWidthRatio; when no fab_color attribute
                // is given, it falls back to the fab color resource.
                setColor(colorStateList == null ? ContextCompat.getColorStateList(context, CoreResources.ColorRes.fab) : colorStateList);
            }
            finally
            {
                // Recycling in finally returns the TypedArray even if one of the setters throws.
                typedArray.recycle();
            }
        }
        else
        {
            setProgress(0);
            setIndeterminate(false);
            setRingWidthRatio(0.12f);
            setIcon(CoreResources.DrawableRes.fs_core_fab_play);
            setColor(ContextCompat.getColorStateList(context, CoreResources.ColorRes.fab));
        }
    }

    /**
     * <p>
     * Assigns {@link ColorStateList} to this instance.
     * For a non-stateful list, the 300 shade of its default color is used for the button, the default color for
     * the ring and the 200 shade for the ring's background.
     * </p><p>
     * For a stateful list, the {@code fab_button}, {@code fab_progress} and {@code fab_progressBackground}
     * states are used.
     * </p>
     *
     * @param colorStateList to extract colors from
     */
    public void setColor(final ColorStateList colorStateList)
    {
        // A null list is ignored and the current colors stay.
        if (colorStateList == null)
        {
            return;
        }
        if (colorStateList.isStateful())
        {
            // The progress color serves twice: as the ring color and as the button tint while the
            // ring is hidden.
            final int progressColor = colorStateList.getColorForState(STATE_SET_PROGRESS, CoreResources.ColorRes.fab_progress);
            setButtonColor(colorStateList.getColorForState(STATE_SET_BUTTON, CoreResources.ColorRes.fab_button), progressColor);
            ring.setProgressColor(progressColor);
            ring.setProgressBackgroundColor(colorStateList.getColorForState(STATE_SET_PROGRESS_BACKGROUND,
                    CoreResources.ColorRes.fab_progressBackground));
        }
        else
        {
            // Example: for a non-stateful list with default color D, the button gets the 300 shade
            // of D, the ring gets D and the ring background gets the 200 shade of D.
            final int defaultColor = colorStateList.getDefaultColor();
            setButtonColor(ColorUtils.applyShade(defaultColor, ColorUtils.MaterialColor.COLOR_300), defaultColor);
            ring.setProgressColor(defaultColor);
            ring.setProgressBackgroundColor(ColorUtils.applyShade(defaultColor, ColorUtils.MaterialColor.COLOR_200));
        }
    }

    /**
     * Set fab button ripple color programmatically.
     *
     * @param rippleColor color
     */
    public void setRippleColor(final int rippleColor)
    {
        button.setRippleColor(rippleColor);
    }

    /**
     * Stores the button color and tints the button with it, or with the progress color while the ring
     * is hidden.
     *
     * @param buttonColor   The color with which to tint the button while the ring is visible
     * @param progressColor The color with which to tint the button while the ring is hidden
     */
    private void setButtonColor(int buttonColor, int progressColor)
    {
        this.buttonColor = buttonColor;
        // Cancelling first matters: the cancel listener sets its own tint, and the tint set below
        // must be the last one written.
        if (buttonColorAnimator != null)
        {
            buttonColorAnimator.cancel();
        }
        // The tint depends on whether the ring is (or is about to be) shown, so color changes
        // during a hidden state keep the progress color.
        if (ringWillBeVisible)
        {
            button.setBackgroundTintList(ColorStateList.valueOf(buttonColor));
        }
        else
        {
            button.setBackgroundTintList(ColorStateList.valueOf(progressColor));
        }
    }

    /**
     * Assign progress value to the progress ring.
     *
     * @param progress progress value
     * @see ProgressRingView#setProgress(float)
     */
    public void setProgress(final float progress)
    {
        ring.setProgress(progress);
    }

    public float getProgress()
    {
        return ring.getProgress();
    }

    public void setIndeterminate(final boolean indeterminate)
    {
        ring.setIndeterminate(indeterminate);
    }

    public boolean isIndeterminate()
    {
        return ring.isIndeterminate();
    }

    public void setRingWidthRatio(final float ringWidthRatio)
    {
        // Stored as the full width restored by showProgress and targeted by showProgressAnimated,
        // and applied to the ring immediately.
        this.ringWidthRatio = ringWidthRatio;
        ring.setRingWidthRatio(ringWidthRatio);
    }

    /**
     * Assigns icon to the button. When an icon is already set and the new one differs, the change is
     * cross-faded.
     * <p>
     * A zero or negative resource id removes the icon.
     *
     * @param iconRes drawable resource
     */
    public void setIcon(final int iconRes)
    {
        // A zero or negative id clears the image; a positive id either sets the first icon or
        // cross-fades to a new one.
        if (iconRes > 0)
        {
            // The cross-fade needs an earlier icon as its first layer; passing the same id again
            // does nothing.
            if (this.iconRes > 0)
            {
                if (this.iconRes != iconRes)
                {
                    if (iconAnimation != null)
                    {
                        // The previous transition is reset before a new TransitionDrawable
                        // replaces it on the button.
                        iconAnimation.resetTransition();
                    }
                    final Drawable newDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), iconRes));
                    // Cross-fade mode fades the old layer out while the new one fades in, instead
                    // of drawing the new one over the old.
                    iconAnimation = new TransitionDrawable(new Drawable[]{icon, newDrawable});
                    iconAnimation.setCrossFadeEnabled(true);
                    // State is updated before the transition starts, so the next change fades from
                    // this new icon.
                    this.iconRes = iconRes;
                    icon = newDrawable;
                    button.setImageDrawable(iconAnimation);
                    iconAnimation.startTransition(ANIMATION_DURATION);
                }
            }
            else
            {
                this.iconRes = iconRes;
                icon = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), iconRes));
                button.setImageDrawable(icon);
            }
        }
        else
        {
            // Only the button image is cleared; iconRes and icon keep their values, so a later
            // setIcon with another id cross-fades from the earlier icon.
            button.setImageDrawable(null);
        }
    }

    /**
     * A link to {@link android.support.design.widget.FloatingActionButton#setImageResource(int)}.
     *
     * @param iconRes id of icon
     */
    public void setImageResource(final int iconRes)
    {
        // Sets the image at once without a fade, but still records iconRes and icon so that a
        // later setIcon cross-fades from this image.
        this.iconRes = iconRes;
        this.icon = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), iconRes));
        button.setImageResource(iconRes);
    }

    /**
     * Shows the progress ring at once and tints the button with the button color.
     */
    public void showProgress()
    {
        // Set first so that a setColor call made afterwards tints with the button color.
        ringWillBeVisible = true;
        if (ringWidthAnimator != null)
        {
            ringWidthAnimator.cancel();
        }
        ring.setVisibility(View.VISIBLE);
        // Restores the full width immediately, overriding any partial width left by an interrupted
        // animation.
        ring.setRingWidthRatio(ringWidthRatio);
        ring.restartAnimation();
        if (buttonColorAnimator != null)
        {
            buttonColorAnimator.cancel();
        }
        button.setBackgroundTintList(ColorStateList.valueOf(buttonColor));
    }

    /**
     * Shows the progress ring by animating its width, and animates the button tint from the progress color
     * to the button color.
     */
    public void showProgressAnimated()
    {
        // The width is animated only when the ring is narrower than the full ratio; at full width
        // only the tint animates.
        if (ring.getRingWidthRatio() < ringWidthRatio)
        {
            ringWillBeVisible = true;
            ring.setVisibility(View.VISIBLE);
            if (ringWidthAnimator != null)
            {
                ringWidthAnimator.cancel();
            }
            // The property name makes the animator call the ring's setRingWidthRatio on each
            // frame, starting from its current ratio, so an interrupted hide grows from its
            // partial width.
            ringWidthAnimator = ObjectAnimator.ofFloat(ring, "RingWidthRatio", ring.getRingWidthRatio(),
                    ringWidthRatio);
            ringWidthAnimator.setDuration(ANIMATION_DURATION);
            ringWidthAnimator.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(final Animator animation)
                {
                    // Clearing the field on end (including after cancel) lets later calls see that
                    // no width animation is running.
                    ringWidthAnimator = null;
                }
            });
            ringWidthAnimator.start();
        }

        if (buttonColorAnimator != null)
        {
            buttonColorAnimator.cancel();
        }
        // Fades the tint from the progress color, the tint shown while hidden, to the button
        // color.
        buttonColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), ring.getProgressColor(), buttonColor);
        buttonColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation)
            {
                button.setBackgroundTintList(ColorStateList.valueOf((Integer) animation.getAnimatedValue()));
            }
        });
        buttonColorAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationCancel(final Animator animation)
            {
                // A cancelled show snaps back to the progress color; the canceller then writes its
                // own tint afterwards.
                button.setBackgroundTintList(ColorStateList.valueOf(ring.getProgressColor()));
            }

            @Override
            public void onAnimationEnd(final Animator animation)
            {
                buttonColorAnimator = null;
            }
        });
        buttonColorAnimator.setDuration(ANIMATION_DURATION);
        buttonColorAnimator.start();

        // display indeterminate animation
        ring.restartAnimation();
    }

    public void hideProgress()
    {
        // Immediate counterpart of hideProgressAnimated: the ring is collapsed to zero width at
        // once and the button takes the progress color.
        ringWillBeVisible = false;
        if (ringWidthAnimator != null)
        {
            ringWidthAnimator.cancel();
        }
        ring.stopAnimation(true);
        ring.setRingWidthRatio(0);
        if (buttonColorAnimator != null)
        {
            buttonColorAnimator.cancel();
        }
        button.setBackgroundTintList(ColorStateList.valueOf(ring.getProgressColor()));
    }

    public void hideProgressAnimated()
    {
        if (ring.getRingWidthRatio() >= 0)
        {
            ringWillBeVisible = false;
            if (ringWidthAnimator != null)
            {
                ringWidthAnimator.cancel();
            }
            // Shrinks from the ring's current ratio to zero, so a hide that interrupts a show
            // starts from the partial width.
            ringWidthAnimator = ObjectAnimator.ofFloat(ring, "RingWidthRatio", ring.getRingWidthRatio(), 0);
            ringWidthAnimator.setDuration(ANIMATION_DURATION);
            ringWidthAnimator.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(final Animator animation)
                {
                    super.onAnimationEnd(animation);
                    ringWidthAnimator = null;
                }
            });
            ringWidthAnimator.start();
        }

        if (buttonColorAnimator != null)
        {
            buttonColorAnimator.cancel();
        }
        // Reverse of the show fade: from the button color to the progress color.
        buttonColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), buttonColor, ring.getProgressColor());
        buttonColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation)
            {
                button.setBackgroundTintList(ColorStateList.valueOf((Integer) animation.getAnimatedValue()));
            }
        });
        buttonColorAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationCancel(final Animator animation)
            {
                // A cancelled hide restores the button color before the canceller applies its own
                // tint.
                button.setBackgroundTintList(ColorStateList.valueOf(buttonColor));
            }

            @Override
            public void onAnimationEnd(final Animator animation)
            {
                buttonColorAnimator = null;
            }
        });
        buttonColorAnimator.setDuration(ANIMATION_DURATION);
        buttonColorAnimator.start();
    }

    @Override
    public void setOnClickListener(final OnClickListener listener)
    {
        // The listener is attached to the inner button, so clicks are reported by that view and
        // not by this layout.
        button.setOnClickListener(listener);
    }

    @Override
    public void setEnabled(final boolean enabled)
    {
        // The enabled state is passed to both children so the button and the ring change together.
        super.setEnabled(enabled);
        button.setEnabled(enabled);
        ring.setEnabled(enabled);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Incoming specs are ignored after the children are measured; e.g. a 56 px button with 16
        // px padding gives 56 + 2 × 16 = 88 px square.
        final int size = (int) (buttonSize + (padding * 2));
        setMeasuredDimension(size, size);
    }
}

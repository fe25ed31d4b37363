/*
 * Collects the style and content for an intro overlay shown over a target view: colors, text sizes
 * and flags from a style resource, plus a title, a description and a snapshot of the target. The
 * constructor takes either an explicit style or the style named by the theme's overlayStyle
 * attribute. captureSnapshot waits until the target is laid out, records its on-screen bounds,
 * draws it into a bitmap and then runs the callback. Until then, getTargetBounds returns null. The
 * package-private fields are read by code in the same package.
 */
package com.norlato.core.ui.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import com.norlato.core.CoreResources;
import com.norlato.core.ui.ViewUtils;
import com.norlato.core.utils.DimensionUtils;

/**
 * Style attributes, texts and a snapshot of the target view for an intro overlay.
 */
public class IntroOverlay
{
    /**
     * Computed once when the class loads and used as pixel fallbacks when the style leaves the
     * text sizes out.
     */
    private static final int defaultTitleTextSize = (int) DimensionUtils.spToPx(20);
    private static final int defaultDescriptionTextSize = (int) DimensionUtils.spToPx(18);

    private final View targetView;
    private Rect targetBounds;
    /**
     * Stays null until captureSnapshot runs, and also afterwards when the target has zero width or
     * height.
     */
    Drawable viewSnapshot;
    CharSequence title;
    CharSequence description;

    /**
     * Each color read in applyStyle is -1 when the style does not define it.
     */
    int outerCircleColor;
    int targetCircleColor;
    int titleTextColor;
    int descriptionTextColor;
    int titleTextSize;
    int descriptionTextSize;
    int tintColor;

    boolean drawShadow;
    boolean cancelable;
    boolean transparentTarget;
    boolean shouldRequestFocus;
    boolean shouldTintIcon;

    public IntroOverlay(View targetView, int styleResId)
    {
        this.targetView = targetView;
        Context context = targetView.getContext();
        // A zero id means no explicit style, so the style referenced by the theme's overlayStyle
        // attribute is used; resolving references yields its resource id.
        if (styleResId == 0)
        {
            TypedValue value = new TypedValue();
            context.getTheme().resolveAttribute(CoreResources.AttrRes.overlayStyle, value, true);
            applyStyle(context, value.resourceId);
        }
        else
        {
            applyStyle(context, styleResId);
        }
    }

    private void applyStyle(Context context, int styleResId)
    {
        TypedArray a = context.obtainStyledAttributes(styleResId, CoreResources.Styleable.IntroOverlay);
        outerCircleColor = a.getColor(CoreResources.Styleable.IntroOverlay_outerCircleColor, -1);
        targetCircleColor = a.getColor(CoreResources.Styleable.IntroOverlay_targetCircleColor, -1);
        titleTextColor = a.getColor(CoreResources.Styleable.IntroOverlay_titleTextColor, -1);
        descriptionTextColor = a.getColor(CoreResources.Styleable.IntroOverlay_descriptionTextColor, -1);
        // Dimensions are read in pixels and truncated to int.
        titleTextSize = (int) a.getDimension(CoreResources.Styleable.IntroOverlay_titleTextSize, defaultTitleTextSize);
        descriptionTextSize = (int) a.getDimension(CoreResources.Styleable.IntroOverlay_descriptionTextSize, defaultDescriptionTextSize);
        drawShadow = a.getBoolean(CoreResources.Styleable.IntroOverlay_drawShadow, false);
        // cancelable and shouldRequestFocus default to true; the other flags default to false.
        cancelable = a.getBoolean(CoreResources.Styleable.IntroOverlay_cancelable, true);
        transparentTarget = a.getBoolean(CoreResources.Styleable.IntroOverlay_transparentTarget, false);
        shouldRequestFocus = a.getBoolean(CoreResources.Styleable.IntroOverlay_shouldRequestFocus, true);
        shouldTintIcon = a.getBoolean(CoreResources.Styleable.IntroOverlay_shouldTintIcon, false);
        tintColor = a.getColor(CoreResources.Styleable.IntroOverlay_tintColor, -1);
        a.recycle();
    }

    public void setTitle(CharSequence title)
    {
        this.title = title;
    }

    public void setDescription(CharSequence description)
    {
        this.description = description;
    }

    Rect getTargetBounds()
    {
        return targetBounds;
    }

    public void setShouldTintIcon(boolean shouldTintIcon)
    {
        this.shouldTintIcon = shouldTintIcon;
    }

    public void setTintColor(int tintColor)
    {
        this.tintColor = tintColor;
    }

    void captureSnapshot(final Runnable callback)
    {
        ViewUtils.runWhenLaidOut(targetView, new Runnable()
        {
            @Override
            public void run()
            {
                int[] location = new int[2];
                targetView.getLocationOnScreen(location);
                // Bounds are in screen coordinates and are recorded even when the view has zero
                // size.
                targetBounds = new Rect(location[0], location[1], location[0] + targetView.getWidth(), location[1] + targetView.getHeight());
                // Bitmap.createBitmap rejects a zero width or height, so the snapshot is skipped
                // for an empty view.
                if (targetView.getWidth() > 0 && targetView.getHeight() > 0)
                {
                    Bitmap bitmap = Bitmap.createBitmap(targetView.getWidth(), targetView.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    targetView.draw(canvas);
                    viewSnapshot = new BitmapDrawable(targetView.getContext().getResources(), bitmap);
                    // Bounds are set to the bitmap's intrinsic size so the snapshot can be drawn
                    // without further setup.
                    viewSnapshot.setBounds(0, 0, viewSnapshot.getIntrinsicWidth(), viewSnapshot.getIntrinsicHeight());
                }
                // The callback runs whether or not a snapshot was taken, so it must handle a null
                // viewSnapshot.
                callback.run();
            }
        });
    }
}

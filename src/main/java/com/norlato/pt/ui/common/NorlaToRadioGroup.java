/*
 * Draws a RadioGroup whose children are clipped to a rounded rectangle and, when a stroke width is
 * set, outlined with a stroke. The constructor reads the corner radius, stroke width and stroke
 * color from the NorlaToLinearLayout styleable, then copies those values into the shared stroke
 * Paint, so the attributes must be read before initPaint runs. On every dispatchDraw the clip path
 * is rebuilt from the canvas size and applied to the canvas. The outline is stroked next, and only
 * then are the children drawn inside the clip.
 */
package com.norlato.pt.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import com.norlato.pt.R;

/**
 * Radio group whose children are clipped to a rounded rectangle and optionally outlined by a
 * stroke. It is configured through the NorlaToLinearLayout attributes.
 */
public class NorlaToRadioGroup extends RadioGroup {

    /**
     * Reused across frames; dispatchDraw resets it first so shapes from earlier draws do not pile
     * up in the path.
     */
    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    private final Paint strokePaint = new Paint();
    private float cornerRadius;
    private float strokeWidth;
    private int strokeColor;

    public NorlaToRadioGroup(Context context) {
        this(context, null);
    }

    public NorlaToRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing 0 as the default style makes initAttributes take the two-argument
        // obtainStyledAttributes branch.
        initAttributes(context, attrs, 0);
        // Must follow initAttributes, because the paint copies strokeColor and strokeWidth, which
        // are still zero before then.
        initPaint();
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray styled;
        if (defStyle != 0) {
            styled = context.obtainStyledAttributes(attrs, R.styleable.NorlaToLinearLayout, defStyle, 0);
        } else {
            styled = context.obtainStyledAttributes(attrs, R.styleable.NorlaToLinearLayout);
        }

        try {
            cornerRadius = styled.getDimension(2, 0);
            strokeWidth = styled.getDimension(1, 0);
            // Index 0 may hold a color resource reference or a literal color; only a positive id
            // is treated as a resource, otherwise the literal is read.
            int resId = styled.getResourceId(0, -1);
            if (resId > 0) {
                strokeColor = getContext().getResources().getColor(resId);
            } else {
                // If the attribute is absent the default -1 has all bits set, which as an ARGB int
                // is opaque white.
                strokeColor = styled.getColor(0, -1);
            }
        } finally {
            // Recycled in finally so the TypedArray is handed back even if a read throws.
            styled.recycle();
        }
    }

    private void initPaint() {
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(strokeColor);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        rect.set(0, 0, w, h);
        clipPath.reset();

        // From Lollipop on, addRoundRect builds the shape; older versions trace it by hand with
        // straight edges and quadratic corners, each corner using the rectangle's corner as its
        // control point.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CCW);
        } else {
            clipPath.moveTo(rect.left + cornerRadius, rect.top);
            clipPath.lineTo(rect.right - cornerRadius, rect.top);
            clipPath.quadTo(rect.right, rect.top, rect.right, rect.top + cornerRadius);
            clipPath.lineTo(rect.right, rect.bottom - cornerRadius);
            clipPath.quadTo(rect.right, rect.bottom, rect.right - cornerRadius, rect.bottom);
            clipPath.lineTo(rect.left + cornerRadius, rect.bottom);
            clipPath.quadTo(rect.left, rect.bottom, rect.left, rect.bottom - cornerRadius);
            clipPath.lineTo(rect.left, rect.top + cornerRadius);
            clipPath.quadTo(rect.left, rect.top, rect.left + cornerRadius, rect.top);
        }
        // Clipping before super.dispatchDraw confines every child, and the stroke below, to the
        // rounded shape.
        canvas.clipPath(clipPath);

        // The stroke is centered on the clip path, so only its inner half shows; a width of 4
        // shows about 2 pixels inside the edge.
        if (strokeWidth > 0f) {
            canvas.drawPath(clipPath, strokePaint);
        }

        super.dispatchDraw(canvas);
    }
}

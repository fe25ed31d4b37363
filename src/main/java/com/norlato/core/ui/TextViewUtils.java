/*
 * Static helpers for TextView: one undoes the system font scale on the given views, and the other
 * tints every compound drawable of a view.
 */
package com.norlato.core.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.widget.TextView;
import com.norlato.core.utils.DimensionUtils;

public final class TextViewUtils {

    public static void compensateFontScale(Context context, final TextView... button) {
        final float fontScale = context.getResources().getConfiguration().fontScale;
        // With fontScale 1.3, a view at 26 sp is set to 20 sp, since setTextSize(float) takes sp.
        // The size is read now but applied in a Runnable posted to the view, and null entries are
        // skipped.
        if (fontScale != 1) {
            for (final TextView btn : button) {
                if (btn != null) {
                    final float size = DimensionUtils.pxToSp(btn.getTextSize());
                    btn.post(new Runnable() {
                        @Override
                        public void run() {
                            btn.setTextSize(size / fontScale);
                        }
                    });
                }
            }
        }
    }

    /**
     * @param tv text view whose compound drawables are tinted
     * @param color to tint drawables
     */
    public static void tintCompoundDrawables(TextView tv, int color) {
        if (tv == null) {
            return;
        }
        Drawable[] compoundDrawables = tv.getCompoundDrawables();
        Drawable[] newCompoundDrawables = new Drawable[4];

        int iMax = Math.min(compoundDrawables.length, newCompoundDrawables.length);
        for (int i = 0; i < iMax; ++i) {
            if (compoundDrawables[i] != null) {
                // Wrapping and mutating gives each drawable its own state, so the tint does not
                // spread to other users of the same drawable. Null slots stay null, in left, top,
                // right, bottom order.
                newCompoundDrawables[i] = DrawableCompat.wrap(compoundDrawables[i])
                    .mutate();
                DrawableCompat.setTint(newCompoundDrawables[i], color);
            }
        }

        tv.setCompoundDrawablesWithIntrinsicBounds(
            newCompoundDrawables[0], newCompoundDrawables[1],
            newCompoundDrawables[2], newCompoundDrawables[3]);
    }
}

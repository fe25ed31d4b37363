/*
 * Static helpers that give a screen's root view the theme's window background and push a header
 * below the status bar; both do nothing for a null view.
 */
package com.norlato.core.ui;

import android.content.res.TypedArray;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Shared set-up for full-screen backgrounds and headers.
 */
public final class UiHelper {

    private UiHelper() {
    }

    /**
     * Gives view the window background of its theme, so a full-area view hides what lies under it.
     */
    public static void setupBackground(View view) {
        if (view == null) {
            return;
        }
        // Reads the attribute through the view's own context, so a theme set on that context wins
        // over the activity's.
        TypedArray a = view.getContext().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        try {
            if (a.hasValue(0)) {
                view.setBackground(a.getDrawable(0));
            }
        } finally {
            // Recycling in finally returns the TypedArray even when getDrawable throws.
            a.recycle();
        }
    }

    /**
     * Moves the header content below the status bar, for headers drawn under a translucent
     * status bar.
     */
    public static void setupHeader(LinearLayout header) {
        if (header != null) {
            WindowUtils.addStatusBarPadding(header);
        }
    }
}

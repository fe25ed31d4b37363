/*
 * Hides the soft keyboard through the system InputMethodManager, found by a view's window token.
 */
package com.norlato.core.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Helpers for the soft keyboard and view focus.
 */
public final class ViewFocusHelper {

    private ViewFocusHelper() {
    }

    /**
     * Hides the soft keyboard shown for the window that holds view. Does nothing when context or
     * view is null.
     *
     * @param context any context, e.g. the activity.
     * @param view a view in the window that has the keyboard.
     */
    public static void hideKeyboard(Context context, View view) {
        if (context != null && view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Only the window token of view is used, so any view in the same window will do;
                // flag 0 adds no extra condition to the hide.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}

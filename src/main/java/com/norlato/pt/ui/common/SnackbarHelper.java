/*
 * Builds Snackbars from a resource id or a string and restyles them with a teal background, light1
 * text and a semibold action font.
 */
package com.norlato.pt.ui.common;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.view.View;
import android.widget.TextView;

import com.norlato.pt.R;

public class SnackbarHelper
{

    /** Creates a Snackbar styled with the app's colors and action font */
    public static Snackbar makeSnackbar(Context context, View view, int resId, int duration)
    {
        Snackbar snackbar = Snackbar.make(view, resId, duration);
        styleSnackbar(context, snackbar);
        return snackbar;
    }

    /** Creates a Snackbar styled with the app's colors and action font */
    public static Snackbar makeSnackbar(Context context, View view, String text, int duration)
    {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        styleSnackbar(context, snackbar);
        return snackbar;

    }

    /**
     * Looks up the design library's snackbar_text and snackbar_action views inside the Snackbar's
     * layout, so it depends on those ids being present.
     */
    private static void styleSnackbar(Context context, Snackbar snackbar)
    {
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.teal));
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(ContextCompat.getColor(context, R.color.light1));
        TextView snackbarAction = snackbar.getView().findViewById(R.id.snackbar_action);
        // The text appearance is applied first because a style that sets a text colour would
        // otherwise replace light1 on the action.
        TextViewCompat.setTextAppearance(snackbarAction, R.style.NorlaTo_Font_Semibold);
        snackbarAction.setTextColor(ContextCompat.getColor(context, R.color.light1));
    }

}

/*
 * Builds the standard media route chooser dialog inside the app's alert dialog theme, so the route
 * list uses that styling. CastDialogFactory returns this fragment whenever a chooser dialog is
 * requested.
 */
package com.norlato.pt.ui.session.player.cast;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteChooserDialog;
import android.support.v7.app.MediaRouteChooserDialogFragment;
import android.view.ContextThemeWrapper;

import com.norlato.pt.R;

/**
 * Custom dialog fragment for our Google Cast chooser
 */
public final class CastRouteChooserDialog extends MediaRouteChooserDialogFragment
{
    public CastRouteChooserDialog()
    {
        super();
    }

    @Override
    public MediaRouteChooserDialog onCreateChooserDialog(Context context, Bundle savedInstanceState)
    {
        //Use our alert dialog style
        ContextThemeWrapper wrappedContext = new ContextThemeWrapper(context, R.style.Theme_NorlaTo_AlertDialog);
        // No explicit theme is passed, so the styling comes only from the wrapped context.
        return new MediaRouteChooserDialog(wrappedContext);
    }
}

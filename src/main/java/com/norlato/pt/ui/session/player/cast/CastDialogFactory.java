package com.norlato.pt.ui.session.player.cast;

import android.support.v7.app.MediaRouteChooserDialogFragment;
import android.support.v7.app.MediaRouteControllerDialogFragment;
import android.support.v7.app.MediaRouteDialogFactory;

/**
 * Use this factory to ensure the correct dialogs are used with the media router dialog helpers
 */
final class CastDialogFactory extends MediaRouteDialogFactory
{
    /**
     * Supplies the themed route chooser in place of the library's default.
     */
    @Override
    public MediaRouteChooserDialogFragment onCreateChooserDialogFragment()
    {
        return new CastRouteChooserDialog();
    }


    /**
     * Supplies the recoloured controller dialog with its art collapsed.
     */
    @Override
    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment()
    {
        return new CastControllerDialog();
    }
}

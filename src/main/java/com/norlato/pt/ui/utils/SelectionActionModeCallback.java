/*
 * Action mode callback whose every hook declines, so setting it on a text field keeps the
 * selection menu from ever appearing.
 */
package com.norlato.pt.ui.utils;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Text selection callback that never starts the selection action mode, so no cut, copy or paste
 * menu is offered for the field.
 */
public class SelectionActionModeCallback implements ActionMode.Callback {

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning false cancels the action mode.
        return false;
    }

    /**
     * There is nothing to prepare because the mode is never created; false reports that the menu
     * was not changed.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // No item is handled, since no menu is ever shown.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}

package com.norlato.pt.ui.settings.profile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.norlato.core.logging.Logger;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that displays the Edit Profile Photo dialog.
 */
public final class ChangePhotoDialogFragment extends DialogFragment
{
    /**
     * Bundle key for the item ids. Only the ids are saved; the listener has to be set again after
     * the dialog is recreated.
     */
    private static final String KEY_ITEM_IDS = "KEY_ITEM_IDS";

    private ArrayList<Integer> itemIds;
    private DialogInterface.OnClickListener itemListener;

    /* Lifecycle */

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // After recreation, setItemIds has not been called, so the ids come back from the saved
        // state. itemIds must not be null by this point.
        if(savedInstanceState != null)
        {
            itemIds = savedInstanceState.getIntegerArrayList(KEY_ITEM_IDS);
        }

        List<String> items = new ArrayList<>();
        // Each id is a string resource id. Its text becomes the row label, and the list position
        // maps back to the id.
        for(Integer itemId : itemIds)
        {
            items.add(getString(itemId));
        }

        // Create the dialog view
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_NorlaTo_MaterialDialog);
        builder.setTitle(R.string.profile_settings_change_your_picture);
        builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                Logger.debug("ChangeUserProfilePhotoDialogFragment", "item onClick which: %s", which);
                if(itemListener != null)
                {
                    // The listener gets the chosen string resource id, not the row position. For
                    // example, tapping row 0 of a camera-first list passes
                    // R.string.profile_settings_take_photo.
                    itemListener.onClick(dialog, itemIds.get(which));
                }
                dismiss();
            }
        });
        // Cancel only logs; AlertDialog dismisses itself.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                Logger.debug("ChangeUserProfilePhotoDialogFragment", "negativeButton onClick");
            }
        });

        // Create the dialog then stop it from being dismissed when touching outside of the dialog
        final Dialog dialog = builder.create();
        // Touching outside does not close the dialog; the user must pick an item or cancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /* Saves the item ids of this dialog. */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList(KEY_ITEM_IDS, itemIds);
    }

    /* Public methods */

    /**
     * Sets the ids for the items to show.
     * @param itemIds The ids for the items to show.
     */
    public void setItemIds(ArrayList<Integer> itemIds)
    {
        this.itemIds = itemIds;
    }

    /**
     * Sets the listener to receive the item that was selected.
     * @param listener The DialogInterface.OnClickListener that will receive the click.
     */
    public void setItemListener(DialogInterface.OnClickListener listener)
    {
        itemListener = listener;
    }

    @Override
    public void show(final FragmentManager manager, final String tag)
    {
        // Shown through FragmentUtils.add instead of DialogFragment.show.
        FragmentUtils.add(manager, tag, this, false);
    }

    /**
     * Creates a new instance of ChangePhotoDialogFragment.
     * @param itemIds The ids for the items to show.
     * @param itemListener The DialogInterface.OnClickListener that will receive the click.
     */
    public static ChangePhotoDialogFragment newInstance(ArrayList<Integer> itemIds,
                                                        DialogInterface.OnClickListener itemListener)
    {
        ChangePhotoDialogFragment dialogFragment = new ChangePhotoDialogFragment();
        dialogFragment.setItemIds(itemIds);
        dialogFragment.setItemListener(itemListener);
        return dialogFragment;
    }
}

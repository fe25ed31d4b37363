/*
 * Shows an alert dialog that lists the display names of three Gender values and passes the tapped
 * one to an OnGenderSelectedListener, if one is set. show() adds the dialog only when no fragment
 * with the same tag exists. Otherwise, it only moves the listener onto the dialog already present.
 */
package com.norlato.pt.ui.profile.picker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.norlato.api.domain.user.Gender;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;

/**
 * Picker which lists possible genders, {@link Gender} for the user to assign to himself.
 */
public class GenderPickerDialog extends DialogFragment {

    private OnGenderSelectedListener listener;

    public void setListener(final OnGenderSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The tapped position is mapped through Gender.values(), so this array must keep the
        // enum's declaration order.
        final String[] possibleGenders = new String[]
        {
            Gender.MALE.getDisplayName(getActivity()),
            Gender.FEMALE.getDisplayName(getActivity()),
            Gender.DECLINE_TO_STATE.getDisplayName(getActivity())
        };

        final AlertDialog.Builder pickerBuilder = new AlertDialog.Builder(getActivity());
        pickerBuilder.setTitle(R.string.gender_picker_title)
        .setItems(possibleGenders, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                if (listener != null)
                {
                    // which is the index into the list above; with no listener, the tap is simply
                    // ignored.
                    listener.onGenderSelected(Gender.values()[which]);
                }
            }
        });

        return pickerBuilder.create();
    }

    @Override
    public void show(final FragmentManager fragmentManager, final String tag) {
        // A second call with the same tag adds nothing; it only gives the existing dialog this
        // caller's listener.
        final GenderPickerDialog existingPicker = (GenderPickerDialog) fragmentManager.findFragmentByTag(tag);
        if (existingPicker == null) {
            FragmentUtils.add(fragmentManager, tag, this, false);
        } else {
            existingPicker.setListener(listener);//update listener
        }
    }

    /**
     * Callback, which is called on gender selection by user.
     */
    public static interface OnGenderSelectedListener {

        public void onGenderSelected(final Gender gender);

    }

}

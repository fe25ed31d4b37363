/*
 * Alert dialog with a checkbox that lets the user suppress it. The dialog's tag is the key:
 * ticking the box and dismissing stores that key, and later shows with the same tag do nothing.
 * HideableDialogFactory makes the alert builder produce this subclass.
 */
package com.norlato.pt.ui.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.pt.R;
import com.norlato.state.AppStatePrefs;

public class HideableDialog extends AlertDialogFragment {

    /**
     * Set in configure and read on dismiss; null if the dialog was never configured.
     */
    private CheckBox checkBox;

    @Override
    @SuppressLint("InflateParams")
    protected void configure(AlertDialog.Builder builder, Bundle arguments) {
        super.configure(builder, arguments);

        Context context = builder.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent because the builder attaches the view, hence the suppressed
        // lint warning.
        View view = inflater.inflate(R.layout.v_hideable_dialog, null, false);

        checkBox = view.findViewById(R.id.dialog_checkbox);

        builder.setView(view);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Checked on every dismissal; without a tag there is no key, so nothing is stored.
        if(checkBox != null && checkBox.isChecked() && getTag() != null){
            AppStatePrefs.hideDialog(getTag());
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {

        if(!AppStatePrefs.isDialogHidden(tag)){
            super.show(manager, tag);
        }
    }

    public static class HideableDialogFactory extends AlertBuilder{

        @Override
        protected void populateArguments(AlertDialogFragment fragment, Bundle arguments) {
            super.populateArguments(fragment, arguments);
        }

        @Override
        protected AlertDialogFragment createDialog() {
            return new HideableDialog();
        }
    }
}

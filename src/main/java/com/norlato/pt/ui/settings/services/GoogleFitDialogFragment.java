/*
 * Dialog that offers to connect Google Fit or skip it, built from a custom layout inside a themed
 * AlertDialog. Callers set the two click listeners before showing it. Each button runs its
 * listener, if one is set, and then dismisses the dialog. Cancelling the dialog is reported to the
 * skip listener with a null view, so leaving by cancel counts as skip.
 */
package com.norlato.pt.ui.settings.services;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.norlato.pt.R;

public class GoogleFitDialogFragment extends DialogFragment {

    /**
     * Kept only in fields and not in saved state, so a dialog recreated by the system has no
     * listeners and its buttons only dismiss.
     */
    private View.OnClickListener connectListener;
    private View.OnClickListener skipListener;

    public void setConnectListener(View.OnClickListener connectListener) {
        this.connectListener = connectListener;
    }

    public void setSkipListener(View.OnClickListener skipListener) {
        this.skipListener = skipListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_NorlaTo_MaterialDialog);
        buildContent(builder);
        return builder.create();
    }

    private void buildContent(AlertDialog.Builder builder) {
        LayoutInflater i = LayoutInflater.from(builder.getContext());
        // Inflated with a null parent because the builder's setView attaches it.
        View v = i.inflate(R.layout.f_dialog_google_fit, null, false);

        Button buttonPositive = v.findViewById(R.id.dialog_google_fit_connect_button);
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (connectListener != null) {
                    connectListener.onClick(view);
                }
                dismiss();
            }
        });

        Button buttonNegative = v.findViewById(R.id.dialog_google_fit_skip_button);
        buttonNegative.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (skipListener != null) {
                    skipListener.onClick(view);
                }
                // dismiss does not trigger onCancel, so the skip listener is not called a second
                // time.
                dismiss();
            }
        });

        builder.setView(v);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (skipListener != null) {
            // Passes null as the view, so a skip listener must not dereference its argument.
            skipListener.onClick(null);
        }
    }

}

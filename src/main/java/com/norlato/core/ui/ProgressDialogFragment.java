/*
 * Shows and hides a non-cancelable progress dialog kept in a FragmentManager under a tag, which is
 * "PROGRESS_DIALOG" unless another tag is given. The message's string resource travels in the
 * arguments and falls back to please_wait. showProgress adds a dialog only when none with that tag
 * exists, so repeated calls keep a single dialog; hideProgress removes it by the same tag through
 * FragmentUtils.remove.
 */
package com.norlato.core.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import com.norlato.core.CoreResources;
import com.norlato.core.logging.Logger;

public class ProgressDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog result = new ProgressDialog(getActivity());

        result.setMessage(getString(getMessageResId(getArguments())));
        result.setCanceledOnTouchOutside(false);
        result.setCancelable(false);

        // Returning true for the search key consumes it, and every other key is passed on. Back
        // does not cancel, because the dialog is not cancelable.
        result.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consume the search key
                return keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });

        return result;
    }

    private int getMessageResId(Bundle arguments) {
        int result = CoreResources.StringRes.please_wait;

        if (arguments != null) {
            // getInt falls back to please_wait when the key is absent, and newInstance leaves the
            // key out for non-positive ids.
            result = arguments.getInt(ARG_MESSAGE, result);
        }
        return result;
    }


    private static final String ARG_MESSAGE = "ProgressDialogFragment.ARG_MESSAGE";


    public static ProgressDialogFragment newInstance() {
        return newInstance(CoreResources.StringRes.please_wait);
    }

    public static ProgressDialogFragment newInstance(int message) {
        ProgressDialogFragment res = new ProgressDialogFragment();
        res.setCancelable(false);

        Bundle arguments = new Bundle();
        if (message > 0) {
            arguments.putInt(ARG_MESSAGE, message);
        }
        res.setArguments(arguments);

        return res;
    }

    public static void showProgress(FragmentActivity activity) {
        showProgress(activity, "PROGRESS_DIALOG");
    }

    public static void showProgress(FragmentActivity activity, String tag) {
        if (activity != null) {
            FragmentManager supportManager = activity.getSupportFragmentManager();
            addProgress(supportManager, tag);
        }
    }

    public static void showProgress(FragmentManager fm) {
        addProgress(fm, "PROGRESS_DIALOG");
    }

    private static void addProgress(FragmentManager fm, String tag) {
        if (fm != null && tag != null) {
            // The check matters because FragmentUtils.add is called with overwrite true and would
            // otherwise replace an existing dialog.
            final Fragment f = fm.findFragmentByTag(tag);
            if (f == null) {
                Logger.debug("ProgressDialogFragment", "Added progress dialog[%s]", tag);
                FragmentUtils.add(fm, tag, newInstance());
            }
        }
    }

    public static void hideProgress(FragmentActivity activity) {
        hideProgress(activity, "PROGRESS_DIALOG");
    }

    public static void hideProgress(FragmentActivity activity, String tag) {
        if (activity != null) {
            FragmentManager supportManager = activity.getSupportFragmentManager();
            // This is logged before the removal. FragmentUtils.remove logs its own warning when no
            // fragment has this tag.
            Logger.debug("ProgressDialogFragment", "Progress dialog[%s] removed", tag);
            removeProgress(supportManager, tag);
        }
    }

    public static void hideProgress(FragmentManager fm) {
        removeProgress(fm, "PROGRESS_DIALOG");
    }

    /**
     * A null fm or tag only produces a logged warning.
     */
    public static void removeProgress(FragmentManager fm, String tag) {
        FragmentUtils.remove(fm, tag);
    }
}

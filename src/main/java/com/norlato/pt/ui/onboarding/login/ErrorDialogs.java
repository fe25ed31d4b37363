/*
 * Builds a non-cancelable alert that shows the given message with a single retry button in the
 * negative slot. Tapping the button calls the caller's RetryListener, which the login screens use
 * to run the post-login checks again.
 */
package com.norlato.pt.ui.onboarding.login;

import android.content.DialogInterface;

import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.pt.R;

public class ErrorDialogs {

    public static AlertDialogFragment createRetryDialog(String message, final RetryListener retryListener) {

        return new AlertDialogFragment.AlertBuilder()
                .setMessage(message).
                        setCancelable(false)
                .setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null listener is accepted, and the callback is then skipped.
                        if (retryListener != null) {
                            retryListener.onRetry();
                        }
                    }
                }).build();

    }

    public interface RetryListener {
        void onRetry();
    }
}

/*
 * Shows an alert as a support DialogFragment whose title, message, button captions and cancel flag
 * travel in the fragment's argument Bundle, while the click, cancel and dismiss listeners are held
 * in plain fields set through setters. AlertBuilder fills both in build(): it writes the keys that
 * configure() later reads in onCreateDialog, and it hands the listeners to the new fragment. While
 * the fragment exists, the host activity's orientation is locked, and the earlier request is put
 * back in onDestroy. Subclasses extend this flow through configure() and through the builder's
 * createDialog() and populateArguments() hooks.
 */
package com.norlato.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.widget.Button;
import com.norlato.core.CoreResources;

public class AlertDialogFragment extends DialogFragment {

    /***
     * Listeners
     ***/
    private DialogInterface.OnClickListener positiveListener;
    /**
     * Which of the two click listeners are non-null decides which buttons configure() adds.
     * Neither listener is written to the Bundle, so they live only in these fields.
     */
    private DialogInterface.OnClickListener negativeListener;
    private CancelListener cancelListener;
    private DismissListener dismissListener;

    /**
     * The activity's orientation request as it was read in onCreate, written back in onDestroy.
     */
    private int originalOrientation;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //// Disable orientation changes for the dialog
        originalOrientation = getActivity().getRequestedOrientation();
        // Saving the old value first matters, because the locked value replaces the request and
        // onDestroy can only restore what was read here.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //// Builder configuration
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Configure the Dialog using arguments in the fragment
        configure(builder, getArguments());

        Dialog result = builder.create();

        //// Dialog attributes
        result.setCancelable(true);
        // These flags are set on the Dialog object; the fragment-level flag read from CANCELABLE
        // is set separately in configure through setCancelable.
        result.setCanceledOnTouchOutside(true);

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        // AlertDialog.getButton only returns buttons once the dialog's content has been built,
        // which has happened by onResume; the null check skips styling when the fragment has no
        // dialog.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            final Context context = dialog.getContext();

            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // The style comes from the theme attribute resolved in
            // getPositiveButtonTextAppearance, with the dialog's own context.
            positiveButton.setTextAppearance(context, getPositiveButtonTextAppearance(context));

            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setTextAppearance(context, getNegativeButtonTextAppearance(context));
        }
    }

    @Override
    public void onDestroy() {
        // Restored before super.onDestroy, while getActivity() still returns the host.
        getActivity().setRequestedOrientation(originalOrientation);
        super.onDestroy();
    }

    /**
     * Reads the keys that AlertBuilder.populateArguments writes. For the title and the message,
     * the string key is applied after the resource-id key, so the string wins when both exist:
     * TITLE_ID plus TITLE "Hi" gives the title "Hi". Subclasses call super first and then adjust
     * the builder.
     */
    protected void configure(AlertDialog.Builder builder, Bundle arguments) {
        // Configure builder using arguments
        if (arguments.containsKey("TITLE_ID")) {
            builder.setTitle(arguments.getInt("TITLE_ID"));
        }
        if (arguments.containsKey("TITLE")) {
            builder.setTitle(arguments.getString("TITLE"));
        }

        if (arguments.containsKey("MESSAGE_ID")) {
            builder.setMessage(arguments.getInt("MESSAGE_ID"));
        }
        if (arguments.containsKey("MESSAGE")) {
            builder.setMessage(arguments.getString("MESSAGE"));
        }

        // getBoolean yields false for a missing key, but AlertBuilder always writes this one. The
        // flag is stored on the fragment, not on the builder.
        setCancelable(arguments.getBoolean("CANCELABLE"));

        // Buttons follow the listeners. With only a negative listener set, only a negative button
        // appears. With neither set, a single positive button with a null listener is added, so
        // clicking it just dismisses the dialog.
        if ((negativeListener != null) || (positiveListener != null)) {
            if (positiveListener != null) {
                builder.setPositiveButton(
                    resolveButtonText(arguments, "POSITIVE_BUTTON_TITLE_ID",
                        "POSITIVE_BUTTON_TITLE", CoreResources.StringRes.ok),
                    positiveListener);
            }
            if (negativeListener != null) {
                builder.setNegativeButton(
                    resolveButtonText(arguments, "NEGATIVE_BUTTON_TITLE_ID",
                        "NEGATIVE_BUTTON_TITLE", CoreResources.StringRes.cancel),
                    negativeListener);
            }
        } else {
            builder.setPositiveButton(
                resolveButtonText(arguments, "POSITIVE_BUTTON_TITLE_ID",
                    "POSITIVE_BUTTON_TITLE", CoreResources.StringRes.ok),
                null);
        }
    }

    /**
     * A cancel, from the back key or an outside touch, is followed by a dismiss, so cancelListener
     * and dismissListener can both fire for one close.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Listener callback
        if (cancelListener != null) {
            cancelListener.onCancelled();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Listener callback
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    public void setPositiveListener(DialogInterface.OnClickListener listener) {
        positiveListener = listener;
    }
    public void setNegativeListener(DialogInterface.OnClickListener listener) {
        negativeListener = listener;
    }
    public void setCancelListener(CancelListener cl) {
        cancelListener = cl;
    }
    public void setDismissListener(DismissListener dl) {
        dismissListener = dl;
    }

    /**
     * Shows this dialog in the given fragment manager.
     */
    public void showInManager(FragmentManager fm) {
        // FragmentUtils.add is called with a null tag, overwrite true, no container and no back
        // stack, and it executes the transaction at once.
        FragmentUtils.add(fm, null, this);
    }

    @Override
    public void show(FragmentManager fm, String tag) {
        // The tag is kept, but overwrite is false: if fm already holds a fragment with this tag,
        // nothing is added. The transaction is committed and executed immediately by
        // FragmentUtils.
        FragmentUtils.add(fm, tag, this, false);
    }


    /**
     * The resource-id key takes priority over the literal text key, which is the reverse of how
     * title and message are handled in configure. With neither key present the default resource is
     * used; for example, no positive keys gives CoreResources.StringRes.ok.
     */
    private CharSequence resolveButtonText(Bundle args, String resIdKey,
                                           String textKey, int defText) {
        CharSequence result;

        if (args.containsKey(resIdKey)) {
            result = getString(args.getInt(resIdKey));
        } else if (args.containsKey(textKey)) {
            result = args.getString(textKey);
        } else {
            result = getString(defText);
        }

        return result;
    }

    /**
     * Resolves the theme attribute with references followed, and returns value.data as the style
     * that onResume passes to setTextAppearance.
     */
    private static int getPositiveButtonTextAppearance(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(
            CoreResources.AttrRes.positiveButtonTextAppearance, value, true);
        return value.data;
    }

    private static int getNegativeButtonTextAppearance(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(
            CoreResources.AttrRes.negativeButtonTextAppearance, value, true);
        return value.data;
    }

    /**
     * Called from onCancel, after the base class has handled the cancel.
     */
    public interface CancelListener {
        void onCancelled();
    }
    /**
     * Called from onDismiss on every dismissal, including the one that follows a cancel.
     */
    public interface DismissListener {
        void onDismissed();
    }


    /**
     * Empty click listener for "no-op" purposes.
     */
    public static class NoOpClickListener implements DialogInterface.OnClickListener {
        /**
         * Passing this as a listener makes configure add the matching button while doing nothing
         * beyond the dialog's own dismissal.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {}
    }

    /***
     * Builder
     ***/
    public static class AlertBuilder {

        private String title;
        /**
         * Resource ids are written to the arguments only when positive, so 0 means unset; string
         * fields are written only when non-null.
         */
        private int titleId;
        private String message;
        private int messageId;

        /**
         * A button's listener, not its text, decides whether configure shows it. A text id with a
         * null listener yields no button unless no listener is set at all, in which case it
         * captions the lone positive button.
         */
        private DialogInterface.OnClickListener positiveListener;
        private int positiveTextId;
        private String positiveText;
        private DialogInterface.OnClickListener negativeListener;
        private int negativeTextId;
        private String negativeText;

        private CancelListener cancelListener;
        private DismissListener dismissListener;


        /**
         * Defaults to true, so built dialogs are cancelable unless setCancelable or setCancelable2
         * is called with false.
         */
        private boolean cancelable = true;


        public AlertBuilder setTitleId(int titleId) {
            this.titleId = titleId;

            return this;
        }

        public AlertBuilder setTitle(String title) {
            this.title = title;

            return this;
        }

        public AlertBuilder setMessageId(int messageId) {
            this.messageId = messageId;

            return this;
        }

        public AlertBuilder setMessage(String message) {
            this.message = message;

            return this;
        }

        public AlertBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            this.positiveTextId = textId;
            positiveListener = listener;

            return this;
        }
        public AlertBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            this.negativeTextId = textId;
            negativeListener = listener;

            return this;
        }

        public AlertBuilder setCancelListener(CancelListener listener) {
            cancelListener = listener;

            return this;
        }

        public AlertBuilder setDismissListener(DismissListener listener) {
            dismissListener = listener;

            return this;
        }

        public AlertBuilder setCancelable2(boolean cancelable) {
            this.cancelable = cancelable;

            return this;
        }

        /**
         * Same as {@link #setCancelable2(boolean)}.
         */
        public AlertBuilder setCancelable(boolean cancelable) {
            return setCancelable2(cancelable);
        }

        /**
         * Writes only the values that were set, then attaches the Bundle and passes the four
         * listeners to the fragment. Subclasses call super and then add their own keys.
         */
        protected void populateArguments(AlertDialogFragment dialog, Bundle arguments) {
            if (titleId > 0) {
                arguments.putInt("TITLE_ID", titleId);
            }
            if (title != null) {
                arguments.putString("TITLE", this.title);
            }

            if (messageId > 0) {
                arguments.putInt("MESSAGE_ID", messageId);
            }
            if (message != null) {
                arguments.putString("MESSAGE", message);
            }

            if (positiveTextId > 0) {
                arguments.putInt("POSITIVE_BUTTON_TITLE_ID", positiveTextId);
            }
            if (positiveText != null) {
                arguments.putString("POSITIVE_BUTTON_TITLE", positiveText);
            }

            if (negativeTextId > 0) {
                arguments.putInt("NEGATIVE_BUTTON_TITLE_ID", negativeTextId);
            }
            if (negativeText != null) {
                arguments.putString("NEGATIVE_BUTTON_TITLE", negativeText);
            }

            arguments.putBoolean("CANCELABLE", cancelable);

            dialog.setArguments(arguments);

            dialog.setPositiveListener(positiveListener);
            dialog.setNegativeListener(negativeListener);
            dialog.setDismissListener(dismissListener);
            dialog.setCancelListener(cancelListener);
        }

        protected AlertDialogFragment createDialog() {
            return new AlertDialogFragment();
        }

        /**
         * createDialog is the hook that subclasses override to produce their own fragment type.
         * Each build gets a new Bundle.
         */
        public AlertDialogFragment build() {
            AlertDialogFragment res = createDialog();

            Bundle arguments = new Bundle();
            populateArguments(res, arguments);

            return res;
        }
    }

    /**
     * Does nothing when the activity or the message is null. Otherwise it shows a message-only
     * dialog with the default positive button and no listeners, cancelable by default.
     */
    public static void showInActivity(FragmentActivity activity, String message) {
        if (activity != null && message != null) {
            AlertDialogFragment
                .AlertBuilder builder = new AlertDialogFragment.AlertBuilder().setMessage(message);
            builder.build().showInManager(activity.getSupportFragmentManager());
        }
    }
}

/*
 * Extends the alert dialog with an inflated layout that holds an image and a message field.
 * ImageBuilder adds an IMAGE_ID argument, and configure() moves the message out of the standard
 * alert body into the layout's text view and sets the image.
 */
package com.norlato.core.ui;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.norlato.core.CoreResources;

public class ImageDialogFragment extends AlertDialogFragment {

    @Override
    protected void configure(AlertDialog.Builder builder, Bundle arguments) {
        super.configure(builder, arguments);

        // The inflater is cloned into the builder's context so the layout picks up the dialog's
        // theme. Subclasses can override createView to supply a different layout.
        View view = createView(getActivity().getLayoutInflater()
            .cloneInContext(builder.getContext()), null, arguments);

        TextView messageField = view.findViewById(CoreResources.IdRes.dialog_message_field);
        if (messageField != null) {
            if (arguments.containsKey("MESSAGE_ID")) {
                // Clearing the builder's message keeps the text from showing twice. MESSAGE is
                // applied last, so it wins over MESSAGE_ID.
                builder.setMessage(null);
                messageField.setText(arguments.getInt("MESSAGE_ID"));
            }

            if (arguments.containsKey("MESSAGE")) {
                builder.setMessage(null);
                messageField.setText(arguments.getString("MESSAGE"));
            }
        }

        ImageView imageView = view.findViewById(CoreResources.IdRes.dialog_image);
        if (imageView != null && arguments.containsKey("IMAGE_ID")) {
            imageView.setImageResource(arguments.getInt("IMAGE_ID"));
        }

        builder.setView(view);
    }

    protected View createView(LayoutInflater inflater,
                              ViewGroup parent,
                              Bundle arguments) {
        return inflater.inflate(CoreResources.LayoutRes.fs_core_image_dialog, parent, false);
    }

    public static class ImageBuilder extends AlertBuilder {

        private int imageId;

        public void setImageId(int id) {
            imageId = id;
        }

        @Override
        protected AlertDialogFragment createDialog() {
            return new ImageDialogFragment();
        }

        @Override
        protected void populateArguments(AlertDialogFragment dialog, Bundle arguments) {
            super.populateArguments(dialog, arguments);

            // Zero or negative ids are treated as unset and are not written.
            if (imageId > 0) {
                arguments.putInt("IMAGE_ID", imageId);
            }
        }
    }
}

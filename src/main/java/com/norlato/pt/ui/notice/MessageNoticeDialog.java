package com.norlato.pt.ui.notice;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlato.api.domain.notice.Notice;
import com.norlato.core.utils.DimensionUtils;

/**
 * Alert dialog fragment for textual notices. Shows optional title, text message and action
 * buttons, as defined by notice data. Action are set by the base class NoticeDialogFragment.
 */
public class MessageNoticeDialog extends NoticeDialogFragment {

    @Override
    protected void configure(AlertDialog.Builder builder, Bundle args) {
        // Super sets the title first; this override then replaces or clears it.
        super.configure(builder, args);
        // Reads the same argument key that NoticeDialogs writes.
        Notice notice = args.getParcelable("ConfirmDialogFragment.ARG_NOTICE");
        // set title only in conjunction with description
        if (notice != null && notice.getContent() != null) {
            builder.setTitle(notice.getTitle());
        } else {
            builder.setTitle(null);
        }
    }

    @Override
    protected void addActionButtons(Context context, AlertDialog.Builder builder) {
        super.addActionButtons(context, builder);
        // Without content, the title itself becomes the message, so the title is cleared in
        // configure to avoid showing it twice.
        builder.setMessage(messageOf(getNotice()));
    }

    @Override
    protected ViewGroup createContentView(Context context) {
        // The list path uses a custom view, so the message goes in as a TextView instead of
        // setMessage.
        ViewGroup container = super.createContentView(context);
        TextView messageView = new TextView(context);
        // 10dp padding on every side of the message.
        int padding = (int) DimensionUtils.dpToPx(10.0F);
        messageView.setPadding(padding, padding, padding, padding);
        messageView.setText(messageOf(getNotice()));
        // add message as first element in container's linear layout
        container.addView(messageView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return container;
    }

    private static CharSequence messageOf(Notice notice) {
        // If both content and title are null, the message is null.
        return notice.getContent() != null ? notice.getContent() : notice.getTitle();
    }

}

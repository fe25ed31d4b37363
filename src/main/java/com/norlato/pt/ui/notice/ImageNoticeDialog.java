package com.norlato.pt.ui.notice;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norlato.core.utils.DimensionUtils;
import com.squareup.picasso.Picasso;

/**
 * Alert dialog fragment for Visual notices. Shows horizontally centered image and optional
 * title and action buttons, as defined by notice data.
 */
public class ImageNoticeDialog extends NoticeDialogFragment {

    /**
     * When adding action buttons or list items also add an image view on top of them.
     */
    @Override
    protected void addActionButtons(Context context, AlertDialog.Builder builder) {
        // The base call only sets buttons, so the image becomes the dialog's whole body and no
        // text message is shown.
        super.addActionButtons(context, builder);
        FrameLayout container = new FrameLayout(context);
        container.addView(createImageView(context), createImageLayoutParams());
        builder.setView(container);
    }

    /**
     * Add image view on top of content view.
     */
    @Override
    protected ViewGroup createContentView(Context context) {
        ViewGroup container = super.createContentView(context);
        // Index 0 puts the image above the action list that the base class has already added.
        container.addView(createImageView(context), 0, createImageLayoutParams());
        return container;
    }

    private View createImageView(Context context) {
        ImageView imageView = new ImageView(context);
        // content is interpreted as the image url
        String contentUrl = getNotice().getContent() != null ? getNotice().getContent() : getNotice().getContentUrl();
        // Content wins over contentUrl; contentUrl is used only when content is null.
        Picasso.get()
                .load(contentUrl)
                .centerInside()
                .fit()
                .into(imageView);
        return imageView;
    }

    /**
     * Full width and a fixed 200dp height give the view a size, which fit() needs; centerInside
     * then scales the image into that box without cropping.
     */
    private static ViewGroup.LayoutParams createImageLayoutParams() {
        return new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) DimensionUtils.dpToPx(200.0F));
    }

}

package com.norlato.pt.ui.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norlato.pt.R;

/**
 * A abstract dialog fragment implementation to provide a common dialog view
 * including title, subtitle and positive/negative button.  See f_dialog.xml for view layout.
 * To create a dialog, extend this class and override {@link #createContentView} to supply the content view
 * and {@link #onContentViewCreated} to bind it.
 * You may also override {@link #onPositiveClick} to intercept the positive button click action;
 * it is called before the dialog is dismissed.
 */
public abstract class BaseDialogFragment extends android.support.v4.app.DialogFragment
{
    private TextView titleView;
    protected TextView subtitleView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The theme comes from norlatoDialogTheme. If that attribute is missing the id is 0, and
        // the builder falls back to its default dialog theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), resolveDialogTheme(getActivity()));
        setupDialog(builder, getArguments());
        return builder.create();
    }

    @SuppressLint("InflateParams")
    protected void setupDialog(AlertDialog.Builder builder, Bundle args) {
        // The inflater is cloned into the builder's context so the layout takes the dialog theme.
        LayoutInflater inflater = getActivity().getLayoutInflater().cloneInContext(builder.getContext());
        View layout = inflater.inflate(R.layout.f_dialog, null);
        // Views are bound before the content is created, so setTitle and setSubtitle work inside
        // onContentViewCreated.
        bindViews(layout, args);

        ViewGroup contentContainer = layout.findViewById(R.id.dialog_content);
        View contentView = createContentView(inflater, contentContainer, args);
        // With a null content view the container stays empty and onContentViewCreated is not
        // called.
        if (contentView != null) {
            contentContainer.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            onContentViewCreated(contentView, args);
        }

        builder.setView(layout);
    }

    /**
     * Does nothing until bindViews has run.
     */
    protected void setTitle(CharSequence title) {
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    protected void setSubtitle(CharSequence subtitle) {
        if (subtitleView != null)
        {
            subtitleView.setText(subtitle);
        }
    }

    protected void bindViews(View root, Bundle args)
    {
        titleView = root.findViewById(R.id.dialog_title);
        subtitleView = root.findViewById(R.id.dialog_subtitle);
        ((Button)root.findViewById(R.id.dialog_positive_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hook runs first, but the dialog always dismisses afterwards. The hook cannot
                // keep it open.
                onPositiveClick();
                BaseDialogFragment.this.dismiss();
            }
        });
        ((Button)root.findViewById(R.id.dialog_negative_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseDialogFragment.this.dismiss();
            }
        });
    }

    protected View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle args)
    {
        return null;
    }

    protected void onContentViewCreated(View contentView, Bundle args)
    {

    }

    protected void onPositiveClick()
    {

    }

    private static int resolveDialogTheme(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.norlatoDialogTheme, value, true);
        return value.resourceId;
    }
}

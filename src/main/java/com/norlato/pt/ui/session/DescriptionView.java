/*
 * A vertical LinearLayout that inflates the session description layout into itself and lets
 * callers set its one text view. The create() factory calls onFinishInflate by hand, because a
 * view built in code is not inflated from XML and so never gets that callback; that call is what
 * looks up the text view.
 */
package com.norlato.pt.ui.session;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlato.pt.R;

public class DescriptionView extends LinearLayout
{
    protected TextView descriptionText;

    public DescriptionView(Context context)
    {
        super(context);

        inflateLayout();
    }

    private void inflateLayout()
    {
        inflate(getContext(), R.layout.v_session_description, this);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        setOrientation(LinearLayout.VERTICAL);

        descriptionText = findViewById(R.id.session_description);
    }

    public void setDescription(String description)
    {
        // The text view stays null until onFinishInflate has run, so on a view built with the
        // plain constructor instead of create() this setter does nothing.
        if (descriptionText != null)
        {
            descriptionText.setText(description);
        }
    }

    public static DescriptionView create(@NonNull Context context)
    {
        DescriptionView view = new DescriptionView(context);
        view.onFinishInflate();
        return view;
    }
}

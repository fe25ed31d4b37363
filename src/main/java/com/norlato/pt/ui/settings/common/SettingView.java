/*
 * Provides the base row for a single setting: a LinearLayout that inflates a layout chosen by the
 * subclass into itself and exposes a typed getValue/setValue pair. The title element is looked up
 * after inflation, and setTitle makes it visible when text is set. setLoading maps onto each
 * subclass's own setEnabled.
 */
package com.norlato.pt.ui.settings.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlato.pt.R;

public abstract class SettingView<TValue> extends LinearLayout {

    private TextView titleView;

    public SettingView(Context context) {
        super(context);
        inflateLayout();
    }

    public SettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public SettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    /**
     * Runs from the superclass constructors, before subclass field initializers. getLayoutId must
     * therefore return a value that needs no instance state.
     */
    private void inflateLayout() {
        inflate(getContext(), getLayoutId(), this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleView = findViewById(R.id.setting_title);
    }

    public final void setTitle(int titleRes) {
        // Ids of 0 or below are ignored, which leaves any current title in place.
        if (titleView != null && titleRes > 0) {
            titleView.setText(titleRes);
            if (titleView.getVisibility() != View.VISIBLE) {
                titleView.setVisibility(View.VISIBLE);
            }
        }
    }

    public final void setTitle(CharSequence titleRes) {
        if (titleView != null) {
            titleView.setText(titleRes);
            if (titleView.getVisibility() != View.VISIBLE) {
                titleView.setVisibility(View.VISIBLE);
            }
        }
    }

    protected abstract int getLayoutId();

    public abstract TValue getValue();

    public abstract void setValue(TValue value);

    @Override
    public abstract void setEnabled(boolean enabled);

    /**
     * Loading disables the row and finishing enables it again; each subclass decides what
     * disabling covers.
     */
    public void setLoading(boolean loading) {
        setEnabled(!loading);
    }

}

/*
 * Draws onboarding progress by inflating a layout into this frame and sizing an inner bar view
 * through its LinearLayout weight. Each constructor inflates first. Constructors that receive
 * attributes then read the styled progress value and apply it through setProgress, which needs
 * progressView to already exist. getProgress returns whatever value setProgress last stored.
 */
package com.norlato.pt.ui.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.norlato.pt.R;
import com.norlato.pt.resources.styleable;

public class OnboardingProgressBar extends FrameLayout {

    private View progressView;
    /**
     * Zero until a styled attribute or a setProgress call supplies a value, which keeps the bar's
     * weight at zero.
     */
    private int progress = 0;

    public OnboardingProgressBar(Context context) {
        super(context);

        inflateView();
    }

    public OnboardingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflateView();
        applyAttributes(context, attrs, 0);
    }

    public OnboardingProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflateView();
        applyAttributes(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public OnboardingProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        inflateView();
        applyAttributes(context, attrs, defStyleRes);
    }

    /**
     * obtainStyledAttributes returns a TypedArray that must be recycled, so the finally block
     * releases it even if setProgress throws.
     */
    private void applyAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, styleable.OnboardingProgressBar, defStyleAttr, 0);
        try {
            // index 0 is the progress attribute
            setProgress(attributes.getInteger(0, 0));
        } finally {
            attributes.recycle();
        }
    }

    private void inflateView() {
        // Passing this as the root attaches the layout to this frame and returns the frame, so the
        // lookup below searches the newly inflated children.
        View view = inflate(getContext(), R.layout.v_onboarding_progress_bar, this);
        progressView = view.findViewById(R.id.onboarding_progress_bar);
    }

    /**
     * The value is neither clamped nor checked; the cast requires the inflated layout to place the
     * bar directly inside a LinearLayout, and the weight only becomes a fraction of the width
     * relative to its sibling weights or weightSum in that layout.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) progressView.getLayoutParams();
        layoutParams.weight = progress;
        // Setting the modified params again requests a layout pass, and that is what makes the new
        // weight take effect.
        progressView.setLayoutParams(layoutParams);
    }

    public int getProgress() {
        return progress;
    }

}

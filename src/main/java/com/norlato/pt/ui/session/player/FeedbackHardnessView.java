/*
 * A RadioGroup that inflates its own three-button layout, tracks whether easy, normal or brutal is
 * checked, and reports clicks to a HardnessListener. The layout comes from a styled attribute or a
 * default. onFinishInflate then finds the buttons, wires a shared click listener and checks
 * Normal. Every selection, by click or by check, updates the group's content description so
 * accessibility services can announce it.
 */
package com.norlato.pt.ui.session.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norlato.pt.AppStyleables;
import com.norlato.pt.R;

/**
 * View with three mutually exclusive buttons: Easy, Normal, Brutal.
 */

public class FeedbackHardnessView extends RadioGroup {

    public enum Hardness {
        EASY(R.id.radio_easy),
        NORMAL(R.id.radio_normal),
        BRUTAL(R.id.radio_brutal);

        private int buttonResId;

        Hardness(int buttonResId) {
            this.buttonResId = buttonResId;
        }

        int getButtonResId() {
            return buttonResId;
        }
    }

    public interface HardnessListener {
        void onHardnessSelected(Hardness hardness);
    }

    private HardnessListener hardnessListener;

    private RadioButton easyButton;
    private RadioButton normalButton;
    private RadioButton brutalButton;

    /**
     * A RadioButton checks itself before its click listener runs, so getHardness already sees the
     * clicked choice when the HardnessListener is notified.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Announce selection
            announceSelection(v.getContentDescription());

            // When clicked, call on HardnessListener
            if (hardnessListener != null) {
                hardnessListener.onHardnessSelected(getHardness());
            }
        }
    };

    public FeedbackHardnessView(Context context) {
        super(context);
        init(context, null);
        // Not inflated from XML, so wire up the buttons here.
        onFinishInflate();
    }

    public FeedbackHardnessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppStyleables.NotificationSettingViewAttrs.FeedbackHardnessView);
        // Index 0 of the styleable is read as a layout resource, and -1 marks it absent. In that
        // case the default layout is used, which also happens with the code-only constructor where
        // attrs is null.
        int layoutRes = typedArray.getResourceId(0, -1);
        if (layoutRes == -1) {
            layoutRes = R.layout.v_feedback_hardness;
        }
        // Inflating into this group makes the buttons its children before onFinishInflate looks
        // them up.
        inflate(getContext(), layoutRes, this);
        typedArray.recycle();
    }

    public void setOnHardnessSelectedListener(HardnessListener listener){
        hardnessListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // When view is inflated, set individual listener for easy, normal and brutal buttons
        easyButton = findViewById(Hardness.EASY.getButtonResId());
        easyButton.setOnClickListener(clickListener);
        normalButton = findViewById(Hardness.NORMAL.getButtonResId());
        normalButton.setOnClickListener(clickListener);
        brutalButton = findViewById(Hardness.BRUTAL.getButtonResId());
        brutalButton.setOnClickListener(clickListener);
        // Each inflation ends on Normal, overriding any checked state set in the layout.
        setHardness(Hardness.NORMAL);
    }

    public void setHardness(Hardness hardness){
        check(hardness.getButtonResId());
    }

    /**
     * Any state where neither easy nor brutal is checked, including none checked, reads as Normal.
     */
    public Hardness getHardness(){
        if(easyButton.isChecked()){
            return Hardness.EASY;
        } else if(brutalButton.isChecked()){
            return Hardness.BRUTAL;
        } else {
            return Hardness.NORMAL;
        }
    }

    @Override
    public void check(int i) {
        CharSequence description;
        if(i == Hardness.EASY.getButtonResId()) {
            easyButton.setChecked(true);
            description = easyButton.getContentDescription();
        } else if (i == Hardness.BRUTAL.getButtonResId()) {
            brutalButton.setChecked(true);
            description = brutalButton.getContentDescription();
        } else {
            normalButton.setChecked(true);
            description = normalButton.getContentDescription();
        }
        announceSelection(description);
    }

    private void announceSelection(CharSequence description) {
        // Fills the accessibility template with the chosen button's own content description and
        // sets the result on the group.
        setContentDescription(getResources().getString(R.string.accessibility_wheel_selected_item, description));
    }
}

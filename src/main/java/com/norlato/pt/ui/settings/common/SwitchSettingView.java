/*
 * Setting row that holds a boolean in a SwitchCompat, with an optional description line. A tap
 * anywhere on the enabled row toggles the switch. The caller's checked-change listener is never
 * attached to the switch directly: setOnCheckedChangeListener installs an internal listener that
 * forwards to it and then announces the row's content description for accessibility.
 * toggleSilently detaches that internal listener around a toggle, so state can be synced without
 * being reported.
 */
package com.norlato.pt.ui.settings.common;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.norlato.pt.R;

public class SwitchSettingView extends SettingView<Boolean> {

    private TextView description;
    private SwitchCompat switchView;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    /**
     * Attached to the switch only by setOnCheckedChangeListener or toggleSilently. Until then,
     * toggles neither reach a caller nor trigger the announcement.
     */
    private CompoundButton.OnCheckedChangeListener internalCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (checkedChangeListener != null) {
                checkedChangeListener.onCheckedChanged(buttonView, isChecked);
            }
            announceForAccessibility(getContentDescription());
        }
    };

    public SwitchSettingView(Context context) {
        super(context);
    }

    public SwitchSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.v_switch_setting;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        description = findViewById(R.id.switch_setting_description);
        switchView = findViewById(R.id.switch_setting_switch);
        setAddStatesFromChildren(true);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle fires the switch's checked-change listener, so row taps are reported just
                // like direct taps on the switch.
                if (switchView != null && switchView.isEnabled()) {
                    switchView.toggle();
                }
            }
        });
    }

    public void setDescription(int descriptionRes) {
        // Ids of 0 or below are ignored, so the description stays as it was, hidden or unchanged.
        if (descriptionRes > 0 && description != null) {
            description.setText(descriptionRes);
            if (description.getVisibility() != View.VISIBLE) {
                description.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setDescription(CharSequence descriptionRes) {
        if (description != null) {
            description.setText(descriptionRes);
            if (description.getVisibility() != View.VISIBLE) {
                description.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public Boolean getValue() {
        return switchView != null && switchView.isChecked();
    }

    @Override
    public void setValue(Boolean value) {
        if (switchView != null) {
            // setChecked notifies the attached listener whenever the state actually changes,
            // unlike toggleSilently.
            switchView.setChecked(value);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (switchView != null) {
            switchView.setEnabled(enabled);
        }
        // Also turns off the row's own click handling and its pressed feedback.
        setClickable(enabled);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
        if (switchView != null) {
            switchView.setOnCheckedChangeListener(internalCheckedListener);
        }
    }

    // Toggles the switch without notifying the checked-change listener
    public void toggleSilently() {
        if (switchView != null) {
            // Detaching first means this toggle reaches neither the caller nor the announcement.
            // Reattaching afterwards installs the internal listener even if none had been set
            // before.
            switchView.setOnCheckedChangeListener(null);
            switchView.toggle();
            switchView.setOnCheckedChangeListener(internalCheckedListener);
        }
    }
}

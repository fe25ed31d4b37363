/*
 * Wraps a Spinner as a setting row whose value is the selected item's text. Callers set an adapter
 * with setSpinnerAdapter before calling setValue, because both setValue overloads do nothing while
 * the adapter is null. setValue records a position as both the current and the original one.
 * selectedPosition then filters the spinner's selection callbacks so that only changes away from
 * it reach the caller's listener, and restoreOriginal returns to the recorded position in the same
 * way.
 */
package com.norlato.pt.ui.settings.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.norlato.pt.R;

public class DropdownSettingView extends SettingView<CharSequence> {

    /**
     * Stays -1 until a setValue overload runs; only those overloads change it.
     */
    private int originalPosition = -1;
    /**
     * Holds the last position the caller already knows about. Each setValue and restoreOriginal
     * writes it before calling setSelection, so the spinner's resulting onItemSelected carries the
     * same position and is dropped. Example: setValue(2) stores 2, the callback for 2 is ignored,
     * and a user pick of 4 is forwarded and stores 4.
     */
    private int selectedPosition = -1;

    private Spinner spinner;
    private ArrayAdapter<String> adapter;

    public DropdownSettingView(Context context) {
        super(context);
    }


    public DropdownSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DropdownSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.v_dropdown_setting;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        spinner = findViewById(R.id.setting_edit_value);
        // Lets the row show the pressed or focused state of its children, for example while the
        // spinner is touched.
        setAddStatesFromChildren(true);

        // Tapping anywhere on the row opens the spinner's dropdown while the spinner is enabled.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spinner != null && spinner.isEnabled()) {
                    spinner.performClick();
                }
            }
        });
    }

    /**
     * Must be called after inflation, because spinner is used without a null check. The caller's
     * listener only sees selections that differ from selectedPosition, while onNothingSelected is
     * passed through unfiltered.
     */
    public void setOnItemSelectedListener(final AdapterView.OnItemSelectedListener listener) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (selectedPosition != position) {
                    if (listener != null) {
                        listener.onItemSelected(parent, view, position, id);
                    }
                    selectedPosition = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (listener != null) {
                    listener.onNothingSelected(parent);
                }
            }
        });
    }

    public void setOnSpinnerTouchListener(OnTouchListener touchListener) {
        spinner.setOnTouchListener(touchListener);
    }

    @Override
    public CharSequence getValue() {
        // Falls back to the first item when nothing is selected, and to an empty string when the
        // spinner is missing or empty.
        if (spinner != null) {
            Object selected = spinner.getSelectedItem();
            if(selected != null) {
                return selected.toString();
            }

            Object first = spinner.getCount() > 0 ? spinner.getItemAtPosition(0) : null;
            if(first != null) {
                return first.toString();
            }
        }

        return "";
    }

    @Override
    public void setValue(CharSequence value) {
        if (spinner != null && adapter != null) {
            // ArrayAdapter.getPosition matches by equals, so value's string form must equal an
            // item's text exactly.
            int position = adapter.getPosition(value.toString());
            selectedPosition = position;
            // The false argument turns off the selection animation.
            spinner.setSelection(position, false);
            setOrigSelectedPosition(position);
        }
    }

    public void setValue(int position) {
        if (spinner != null && adapter != null) {
            selectedPosition = position;
            spinner.setSelection(position);
            setOrigSelectedPosition(position);
        }
    }

    private void setOrigSelectedPosition(int position) {
        originalPosition = position;
    }

    public void setSpinnerAdapter(ArrayAdapter<String> adapter) {
        this.adapter = adapter;
        spinner.setAdapter(adapter);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the spinner is switched. The row's click listener already checks spinner.isEnabled,
        // so disabling the spinner also stops row taps from opening the dropdown.
        if (spinner != null) {
            spinner.setEnabled(enabled);
        }
    }

    /**
     * Same as restoreOriginal, without animation.
     */
    public void resetToOriginal() {
        restoreOriginal(false);
    }

    public void restoreOriginal(boolean animate) {
        if (spinner != null) {
            // Set before setSelection so the callback for the original position is not forwarded
            // as a user change.
            selectedPosition = originalPosition;
            spinner.setSelection(originalPosition, animate);
        }
    }
}

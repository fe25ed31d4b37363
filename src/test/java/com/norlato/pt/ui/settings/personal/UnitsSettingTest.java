/*
 * Exercises the preferences screen's weight field and unit dropdown against the backend profile. A
 * tap on the weight field opens a picker dialog fragment. The test moves whichever wheel is
 * visible, metric or imperial, seven steps and confirms, then waits for the profile to hold a
 * weight and records the displayed text. It then switches the dropdown's spinner between its first
 * two entries, waits for unit_system to change on the backend, and expects the shown weight text
 * to differ.
 */
package com.norlato.pt.ui.settings.personal;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.norlato.pt.AppHost;
import com.norlato.pt.R;
import com.norlato.pt.SignedInTestBase;
import com.norlato.pt.ui.common.NorlaToWheelView;
import com.norlato.pt.ui.settings.common.DropdownSettingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The weight picked in the profile settings, and the unit switch that changes how it shows. */
@RunWith(RobolectricTestRunner.class)
public class UnitsSettingTest extends SignedInTestBase {

    /**
     * Returns the profile value as a string, or null when the key is absent or JSON null, so
     * callers can poll until a value appears.
     */
    private String backend(String key) {
        JsonElement value = account("demo@workout-app.example").profile.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    @Test
    public void pickedWeightIsSavedAndSwitchingUnitsChangesItsDisplay() {
        open("/settings/preferences");
        Activity top = host.runUntil(10000, a -> a.findViewById(R.id.settings_personal_units) != null
                && a.findViewById(R.id.profile_weight_setting) != null);
        EditText weight = top.findViewById(R.id.profile_weight_setting);
        assertNotNull(AppHost.describe(top), weight);

        // A DOWN then UP pair at (1, 1) acts as a tap through the field's touch handling, which
        // performClick would bypass.
        weight.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        weight.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // Runs the looper for half a second so the picker fragment is added before it is looked up
        // by its tag.
        host.runFor(500);
        android.support.v4.app.DialogFragment picker = (android.support.v4.app.DialogFragment) findFragment(top, "TAG_WEIGHT_PICKER");
        assertNotNull(picker);
        // A dialog fragment's content lives in its dialog's window; when there is no dialog, the
        // fragment's own view is searched instead.
        android.view.View dialog = picker.getDialog() != null ? picker.getDialog().getWindow().getDecorView() : picker.getView();
        // Picks the kilogram wheel when the metric layout is visible and the pound wheel
        // otherwise, so the test works under either starting unit system.
        NorlaToWheelView wheel = dialog.findViewById(R.id.weight_picker_metric_layout).getVisibility() == android.view.View.VISIBLE
                ? (NorlaToWheelView) dialog.findViewById(R.id.weight_picker_kg)
                : (NorlaToWheelView) dialog.findViewById(R.id.weight_picker_lbs);
        // Seven steps from the current item make the picked weight differ from whatever was there
        // before.
        wheel.setCurrentItem(wheel.getCurrentItem() + 7);
        ((Button) dialog.findViewById(R.id.dialog_positive_button)).performClick();
        assertTrue(host.waitFor(10000, () -> backend("weight") != null));
        host.runFor(500);
        String before = weight.getText().toString();
        assertTrue(before, before.length() > 0);

        DropdownSettingView units = top.findViewById(R.id.settings_personal_units);
        Spinner spinner = findSpinner(units);
        String system = backend("unit_system");
        // Position 0 goes to 1 and any other position goes to 0, so the selection always changes;
        // the dropdown needs at least two entries.
        spinner.setSelection(spinner.getSelectedItemPosition() == 0 ? 1 : 0);
        // system is read before the switch, so the wait ends only when the backend holds a
        // different, non-null unit system.
        assertTrue(host.waitFor(10000, () -> backend("unit_system") != null && !backend("unit_system").equals(system)));
        host.runFor(1000);
        // The extra second lets the field show the weight in the new unit before its text is
        // compared with the earlier one.
        assertNotEquals(before, weight.getText().toString());
    }

    /**
     * Depth-first search of the view tree that returns the first Spinner found, or null if there
     * is none, so nothing about the dropdown's own layout is assumed.
     */
    private static Spinner findSpinner(android.view.View view) {
        if (view instanceof Spinner) {
            return (Spinner) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                Spinner found = findSpinner(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

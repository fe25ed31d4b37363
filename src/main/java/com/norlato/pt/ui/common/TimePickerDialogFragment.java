package com.norlato.pt.ui.common;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;

import java.util.Calendar;

/**
 * A dialog to select a time.
 *
 */
public class TimePickerDialogFragment extends BaseDialogFragment {

    /**
     * Echoes the wheel change to the given listener.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener;

    /**
     * Holds a time picker
     **/
    private TimePickerDialog timePickerDialog;

    /**
     * The listener to notify when the dialog is canceled
     **/
    private DialogInterface.OnCancelListener cancelListener;

    /**
     * The calendar object instance to use to set the time
     **/
    private Calendar calendar = Calendar.getInstance();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built once per fragment instance and reused. Hour, minute and 24-hour format are fixed
        // at first creation, so a later setCalendar does not change a dialog that already exists.
        if (timePickerDialog == null) {
            timePickerDialog = new TimePickerDialog(getActivity(), R.style.Theme_NorlaTo_PickerDialog,
                    new TimePickerDialog.OnTimeSetListener() {
                        // Only forward the time when the picker is shown
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Calls made while the picker is not on screen are dropped, so only a
                            // visible picker reports a time.
                            if (view.isShown()) {
                                timeSetListener.onTimeSet(view, hourOfDay, minute);
                            }
                        }
                    },
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    DateFormat.is24HourFormat(getActivity())
            );
        }
        // Cleared on every creation so the reused dialog shows no title.
        timePickerDialog.setTitle(null);
        return timePickerDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The base class handles the cancel first, then the caller's listener is told.
        super.onCancel(dialog);

        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    /**
     * Sets the OnTimeSetListener to notify of changes to this dialog.
     *
     * @param timeSetListener The OnTimeSetListener.
     */
    public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener timeSetListener) {
        this.timeSetListener = timeSetListener;
    }

    /**
     * Sets the Calendar instance to use for setting the time
     *
     * @param calendar The calendar instance
     */
    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    /**
     * Sets the OnCancelListener to notify of cancel changes to this dialog.
     *
     * @param cancelListener The OnCancelListener.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public void show(FragmentManager fm, String tag) {
        // Shown through FragmentUtils.add instead of the base DialogFragment.show.
        FragmentUtils.add(fm, tag, this, false);
    }

    /**
     * Builder class which will create and configure the time picker dialog fragment
     */
    public static class TimePickerDialogFragmentBuilder {

        /**
         * The calendar object instance to use to set the time
         **/
        private Calendar calendar;

        /**
         * The reference to the on time selected listener from the fragment
         **/
        private TimePickerDialog.OnTimeSetListener timeSetListener;

        /**
         * The listener to notify when the dialog is canceled
         **/
        private DialogInterface.OnCancelListener cancelListener;

        /**
         * Sets the time picker Calendar object instance to use
         *
         * @param calendar The calendar object instance
         * @return The TimePickerDialogFragmentBuilder instance
         */
        public TimePickerDialogFragmentBuilder setCalendar(Calendar calendar) {
            // The reference is kept, not a copy. The fragment reads hour and minute from it only
            // when the dialog is first built.
            this.calendar = calendar;
            return this;
        }

        /**
         * Sets the listener for when a time is selected
         *
         * @param listener The listener for time set events
         * @return The TimePickerDialogFragmentBuilder instance
         */
        public TimePickerDialogFragmentBuilder setTimeSetListener(TimePickerDialog.OnTimeSetListener listener) {
            this.timeSetListener = listener;
            return this;
        }

        /**
         * Sets the listener for when the dialog is canceled
         *
         * @param listener The listener for cancel events
         * @return The TimePickerDialogFragmentBuilder instance
         */
        public TimePickerDialogFragmentBuilder setCancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /**
         * Creates, configures and returns the dialog fragment instance
         *
         * @return The configured time picker dialog fragment
         */
        public TimePickerDialogFragment build() {
            // Without a calendar the fragment keeps its own Calendar.getInstance() from creation,
            // so the picker opens at the time the fragment was built.
            TimePickerDialogFragment fragment = new TimePickerDialogFragment();
            if (calendar != null)
                fragment.setCalendar(calendar);
            if (cancelListener != null) {
                fragment.setOnCancelListener(cancelListener);
            }
            // Set even when null, unlike the cancel listener.
            fragment.setOnTimeSetListener(timeSetListener);
            return fragment;
        }
    }
}

package com.norlato.pt.ui.common;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;

import java.util.Calendar;

/**
 * Displays a date picker dialog.
 */
public class DatePickerDialogFragment extends DialogFragment {

    /**
     * Held only in memory, not in the arguments. A recreated fragment has no listener until this
     * is set again.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener;

    /**
     * Create the dialog.
     * <p>
     * Arguments to expect:
     * - year: The year
     * - month: The month
     * - day: The day
     * - theme: The theme to use with this dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        // Default select the current date
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // Calendar months are zero-based, for example January is 0. DatePickerDialog uses the same
        // convention, so callers of newArguments must pass zero-based months too.
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);

        // Load from the bundle if necessary
        if (args != null) {
            year = args.getInt("year", year);
            month = args.getInt("month", month);
            day = args.getInt("day", day);
        }
        // newArguments(int, int, int) stores no theme, so it always falls back to 0 here.
        int theme = args != null ? args.getInt("theme", 0) : 0;
        Context context = new ContextThemeWrapper(getContext(), theme);
        DatePickerDialog dialog = new DatePickerDialog(context, this.dateSetListener, year, month, day);

        // Set the min/max date and title if necessary
        if (args != null) {
            // Applied only when the key is present, because getLong would otherwise yield 0.
            // Values are milliseconds since the epoch, as DatePicker expects.
            if (args.containsKey("min_date")) {
                dialog.getDatePicker().setMinDate(args.getLong("min_date"));
            }
            if (args.containsKey("max_date")) {
                dialog.getDatePicker().setMaxDate(args.getLong("max_date"));
            }
            if (args.containsKey("title")) {
                dialog.setTitle(args.getString("title"));
            }
        }

        return dialog;
    }

    /**
     * Generates an arguments bundle with the given parameters.
     *
     * @param year The year
     * @param month The month
     * @param day The day
     *
     * @return The arguments bundle.
     */
    public static Bundle newArguments(int year, int month, int day) {
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        return args;
    }

    /**
     * Generates an arguments bundle with the given parameters.
     *
     * @param initial The date to initially select.
     * @param theme The theme to for the dialog
     *
     * @return The arguments bundle.
     */
    public static Bundle newArguments(Calendar initial, int theme) {
        // Fields are read in the Calendar's own time zone.
        Bundle args = newArguments(initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));
        args.putInt("theme", theme);
        return args;
    }

    /**
     * Set the listener for selected dates.
     *
     * @param dateSetListener The listener.
     */
    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener dateSetListener) {
        this.dateSetListener = dateSetListener;
    }

}

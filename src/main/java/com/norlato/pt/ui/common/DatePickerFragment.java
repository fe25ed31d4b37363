/*
 * Shows a platform DatePickerDialog inside a fragment, set up through its setters or through
 * DatePickerFragmentBuilder before it is shown. onCreateDialog builds the dialog on first use from
 * the stored calendar, then applies any non-zero min and max dates. Date and cancel events go to
 * the listeners held in fields. Although it extends BaseDialogFragment, it overrides
 * onCreateDialog, so the base layout is not used.
 */
package com.norlato.pt.ui.common;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.view.ContextThemeWrapper;
import android.widget.DatePicker;

import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;

import java.util.Calendar;

/**
 * This is a DialogFragment to display a date picker when the user selects
 * a date. Use DatePickerFragmentBuilder to create an instance 
 * of this class.
 */
public class DatePickerFragment extends BaseDialogFragment {


    private DatePickerDialog.OnDateSetListener dateSetListener;
    /**
     * Zero means no limit, so setMinDate(0) has the same effect as leaving the limit unset.
     */
    private long minDate = 0, maxDate = 0;
    private Calendar calendar = Calendar.getInstance();
    /**
     * Kept so that a later onCreateDialog call returns the same dialog instead of building a new
     * one; the calendar is read only on that first build.
     */
    private DatePickerDialog dialog;
    private DialogInterface.OnCancelListener cancelListener;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = new ContextThemeWrapper(getActivity(), R.style.Theme_NorlaTo_PickerDialog);

        // Samsung devices on Android 5.0/5.1 get the Holo light dialog theme instead.
        if(isSamsungLollipopDevice())
        {
            context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        }

        if(dialog == null)
        {
            dialog = new DatePickerDialog(context,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The date is forwarded only while the picker is on screen; a set event
                        // from a picker that is not shown is dropped.
                        if(view.isShown() == true)
                            dateSetListener.onDateSet(view, year, monthOfYear, dayOfMonth);
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        }
        // Limits are applied on every call, including when the cached dialog is reused.
        if(minDate != 0) {
            dialog.getDatePicker().setMinDate(minDate);
        }
        if(maxDate != 0) {
            dialog.getDatePicker().setMaxDate(maxDate);
        }

        return dialog;
    }


    /**
     * Runs the fragment's own cancel handling first, then the listener if one was set.
     */
    @Override
    public void onCancel(DialogInterface dialog) 
    {
        super.onCancel(dialog);

        if(this.cancelListener != null)
            this.cancelListener.onCancel(dialog);
    }

	
	public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
		dateSetListener = listener;
	}

    public void setMinDate(long minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(long maxDate) {
        this.maxDate = maxDate;
    }

	public void setCalendar(Calendar cal) {
		calendar = cal;
	}

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
    }

    private static boolean isSamsungLollipopDevice()
    {
        // True only on Samsung builds with SDK 21 or 22, the two Lollipop levels.
        return Build.MANUFACTURER.equalsIgnoreCase("samsung")
                && isSdkVersionInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    private static boolean isSdkVersionInRange(int minInclusive, int maxInclusive)
    {
        return Build.VERSION.SDK_INT >= minInclusive && Build.VERSION.SDK_INT <= maxInclusive;
    }

    /**
     * Adds the fragment through FragmentUtils.add instead of DialogFragment's own show.
     */
    @Override
    public void show(FragmentManager manager, String tag)
    {
        FragmentUtils.add(manager, tag, this, false);
    }


	/**
	 * Collects options and hands them to a new fragment in build; each setter returns the builder
	 * so calls can be chained.
	 */
	public static class DatePickerFragmentBuilder {

		private Calendar calendar;
	    private DatePickerDialog.OnDateSetListener dateSetListener;
        private long maxDate, minDate;
        private DialogInterface.OnCancelListener cancelListener;

		public DatePickerFragmentBuilder setCalendar(Calendar cal) {
			calendar = cal;
			return this;
		}

		public DatePickerFragmentBuilder setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
			dateSetListener = listener;
			return this;
		}

        public DatePickerFragmentBuilder setMinDate(long minDate) {
            this.minDate = minDate;
            return this;
        }

        public DatePickerFragmentBuilder setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

		/**
		 * Only non-null or non-zero values are copied, so the fragment's defaults stay in place:
		 * with no calendar set, the fragment keeps the current date from Calendar.getInstance().
		 */
		public DatePickerFragment build() {

			DatePickerFragment fragment = new DatePickerFragment();

			if(calendar != null)
				fragment.setCalendar(calendar);

			fragment.setOnDateSetListener(dateSetListener);
            if(minDate!=0){
                fragment.setMinDate(minDate);
            }
            if(maxDate!=0){
                fragment.setMaxDate(maxDate);
            }

            if(cancelListener != null)
                fragment.setOnCancelListener(cancelListener);

			return fragment;
		}
	}
}

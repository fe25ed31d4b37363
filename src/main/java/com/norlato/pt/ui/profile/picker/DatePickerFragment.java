/*
 * Shows a dialog with year, month and day wheels whose choices stop at the date MINIMUM_AGE years
 * before now. When the positive button is pressed, it reports the picked day, zero-based month and
 * year to an OnDateSetListener. The builder puts the optional day, month and year into the
 * fragment arguments and sets the listener directly. onContentViewCreated clamps a starting date
 * from the bundle it receives into selectedDate, sizes each adapter from that date's limits, and
 * orders the wheels by the locale's date pattern. selectedDate is the shared state: onChanged
 * writes every wheel move into it, and a year or month move shrinks the lower wheels and clamps
 * their selections.
 */
package com.norlato.pt.ui.profile.picker;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

import com.norlato.core.AppLocale;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.common.BaseDialogFragment;
import com.norlato.pt.ui.common.NorlaToWheelView;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The picker which allow to select a Date single entity.
 */
public class DatePickerFragment extends BaseDialogFragment implements OnWheelChangedListener {

    /**
     * Bundle keys shared by the builder, which writes them into the arguments, and
     * restoreSelectedDate, which reads them from the bundle handed to onContentViewCreated.
     */
    private static final String ARG_DAY = "ARG_DAY";
    private static final String ARG_MONTH = "ARG_MONTH";
    private static final String ARG_YEAR = "ARG_YEAR";

    /**
     * Years the constructor subtracts from the current date; the result is the latest date a user
     * can pick.
     */
    private static final int MINIMUM_AGE = 13;

    private final Calendar selectedDate = Calendar.getInstance();
    /**
     * After construction this no longer holds the current date: the constructor moves it back
     * MINIMUM_AGE years, so every "today" check below means the latest allowed date.
     */
    private final Calendar today = Calendar.getInstance();
    /**
     * Reused by dayLimit to measure month lengths without touching selectedDate.
     */
    private final Calendar scratchCalendar = Calendar.getInstance();
    /**
     * LONG style in the app locale, used only for the subtitle text.
     */
    private final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, AppLocale.getAppLocale());

    private NorlaToWheelView yearWheel;
    private NorlaToWheelView monthWheel;
    private NorlaToWheelView dayWheel;

    private OnDateSetListener listener;//callback listener

    //region Builder

    public static class DatePickerBuilder {

        private Integer day;
        private Integer month;
        private Integer year;

        private OnDateSetListener listener;

        public DatePickerBuilder setDay(final Integer day) {
            this.day = day;
            return this;
        }

        public DatePickerBuilder setMonth(final Integer month) {
            this.month = month;
            return this;
        }

        public DatePickerBuilder setYear(final Integer year) {
            this.year = year;
            return this;
        }

        public DatePickerBuilder setListener(final OnDateSetListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Only the fields that were set go into the arguments, so restoreSelectedDate uses its
         * defaults for the rest. The listener is not put in the bundle; it is held only by this
         * instance.
         */
        public DatePickerFragment build() {
            final Bundle args = new Bundle();

            if (day != null) {
                args.putInt(ARG_DAY, day);
            }
            if (month != null) {
                args.putInt(ARG_MONTH, month);
            }
            if (year != null) {
                args.putInt(ARG_YEAR, year);
            }

            final DatePickerFragment datePickerFragment = new DatePickerFragment();
            datePickerFragment.setArguments(args);
            datePickerFragment.setOnDateSetListener(listener);

            return datePickerFragment;
        }
    }

    //endregion

    //region Getters & Setters

    /**
     * Set the callback, which will be called on date selection.
     *
     * @param listener callback method which accepts user selected date.
     */
    public void setOnDateSetListener(final OnDateSetListener listener) {
        this.listener = listener;
    }

    //endregion

    public DatePickerFragment() {
        super();
        // Moves to the latest allowed date: if the clock reads year N, the latest selectable year
        // becomes N - 13, with the same month and day.
        today.add(Calendar.YEAR, -MINIMUM_AGE);
    }

    //region BaseDialogFragment Overrides

    @Override
    protected void bindViews(final View rootView, final Bundle savedInstanceState) {
        super.bindViews(rootView, savedInstanceState);

        setTitle(getString(R.string.date_picker_title));
        subtitleView.setSingleLine();
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        // The size is passed in raw pixels because getDimension already returns a pixel value.
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.date_picker_subtitle_text_size));
    }

    @Override
    protected View createContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedState) {
        return inflater.inflate(R.layout.f_date_picker, container, false);
    }

    @Override
    protected void onContentViewCreated(final View content, final Bundle savedState) {
        // Must run first: the initial selections and the adapter limits below are all read back
        // from selectedDate.
        restoreSelectedDate(savedState);
        final int year = selectedDate.get(Calendar.YEAR);
        final int month = selectedDate.get(Calendar.MONTH);

        final LinearLayout dialogContentView = (LinearLayout) content;

        yearWheel = content.findViewById(R.id.date_picker_year);
        final YearAdapter yearAdapter = new YearAdapter();
        yearAdapter.setCurrentValue(today.get(Calendar.YEAR));
        yearWheel.setAdapter(yearAdapter);
        // YearAdapter lists years newest first, so the index is the distance from the top. For
        // example, with latest year L and a selected year L - 5, the wheel lands on index 5.
        yearWheel.setSelectedItem(yearAdapter.valueAt(0) - year);
        yearWheel.addChangingListener(this);

        monthWheel = content.findViewById(R.id.date_picker_month);
        final MonthAdapter monthAdapter = new MonthAdapter();
        // monthLimit gives the last allowed zero-based month, and MonthAdapter shows that many
        // plus one; a limit of 3 shows January through April.
        monthAdapter.setCurrentValue(monthLimit(year));
        monthWheel.setAdapter(monthAdapter);
        monthWheel.setSelectedItem(month);
        monthWheel.addChangingListener(this);

        dayWheel = content.findViewById(R.id.date_picker_day);
        final DayAdapter dayAdapter = new DayAdapter();
        // The day count depends on both month and year, so it must be computed after both are
        // known.
        dayAdapter.setCurrentValue(dayLimit(month, year));
        dayWheel.setAdapter(dayAdapter);
        // Days start at 1 on the wheel, so day 15 sits at index 14.
        dayWheel.setSelectedItem(selectedDate.get(Calendar.DAY_OF_MONTH) - 1);
        dayWheel.addChangingListener(this);

        //re-layout components using the date format for current language
        char[] dateFormatOrder;
        try {
            // Gives the order of day, month and year in the device's date pattern. An
            // IllegalArgumentException falls back to month, day, year.
            dateFormatOrder = android.text.format.DateFormat.getDateFormatOrder(dialogContentView.getContext());
        } catch (IllegalArgumentException ignored) {
            dateFormatOrder = new char[] {'M', 'D', 'Y'};//use default MDY format
        }

        //remove previous layout
        dialogContentView.removeView(yearWheel);
        dialogContentView.removeView(monthWheel);
        dialogContentView.removeView(dayWheel);
        //put components in order according to selected format
        for (final char c : dateFormatOrder) {
            if (Character.toUpperCase(c) == 'M') {
                dialogContentView.addView(monthWheel);
            } else if (Character.toUpperCase(c) == 'D') {
                dialogContentView.addView(dayWheel);
            } else if (Character.toUpperCase(c) == 'Y') {
                dialogContentView.addView(yearWheel);
            }
        }//else - do not add new components

        //initiate setSubtitle(selectedDate)
        setSubtitle(dateFormat.format(selectedDate.getTime()));
    }

    //endregion

    /**
     * Method which restore selected date from persisted state, or set default date.
     *
     * @param savedState The latest state of current dialog.
     */
    private void restoreSelectedDate(final Bundle savedState) {
        // Used for any key missing from the bundle, or when the bundle is null: year 1980, month 0
        // (January), day 1.
        int year = 1980;
        int month = 0;
        int day = 1;

        if (savedState != null) {
            if (savedState.containsKey(ARG_DAY)) { day = savedState.getInt(ARG_DAY); }
            if (savedState.containsKey(ARG_MONTH)) { month = savedState.getInt(ARG_MONTH); }
            if (savedState.containsKey(ARG_YEAR)) { year = savedState.getInt(ARG_YEAR); }
        }

        // Clamping runs year, then month, then day, because each limit depends on the values
        // before it. The fields are set on selectedDate in that order so its day bounds reflect
        // the chosen year and month.
        if (year < 1900) { year = 1900; }

        if (year > today.get(Calendar.YEAR)) { year = today.get(Calendar.YEAR); }
        selectedDate.set(Calendar.YEAR, year);

        if (month < 0) { month = 0; }
        // Same rule as monthLimit without its -1 case, which cannot occur once the year is capped
        // above. Example: with latest month 4, a saved month 11 in the latest year becomes 4.
        int monthLimit = (year == today.get(Calendar.YEAR)) ? today.get(Calendar.MONTH) : Calendar.DECEMBER;
        if (month > monthLimit) { month = monthLimit; }
        selectedDate.set(Calendar.MONTH, month);

        // For this calendar the actual minimum day is 1, so a saved 0 or negative day becomes 1.
        if (day < selectedDate.getActualMinimum(Calendar.DAY_OF_MONTH)) {
            day = selectedDate.getActualMinimum(Calendar.DAY_OF_MONTH);
        }
        int dayLimit;
        // In the latest allowed month, the cap is the latest allowed day; in any other month it is
        // the month's real length, for example 30 for April.
        if (year == today.get(Calendar.YEAR) && month == today.get(Calendar.MONTH)) {
            dayLimit = today.get(Calendar.DAY_OF_MONTH);
        } else {
            dayLimit = selectedDate.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        if (day > dayLimit) { day = dayLimit; }
        selectedDate.set(Calendar.DAY_OF_MONTH, day);
    }

    /**
     * Limit the month selection.
     *
     * @param year selected year.
     * @return -1 if year is after the latest allowed one, the latest allowed month if year the same,
     * 11 (for December) otherwise.
     */
    private int monthLimit(final int year) {
        int currentYear = today.get(Calendar.YEAR);
        int currentMonth = today.get(Calendar.MONTH);

        // Example: with latest year L and latest month 4, year L gives 4, year L - 1 gives 11, and
        // year L + 1 gives -1, which MonthAdapter turns into zero items.
        int monthLimit = (year > currentYear) ? -1 : ((year == currentYear) ? currentMonth : 11);

        return monthLimit;
    }

    /**
     * Returns the last selectable day for a zero-based month in a year. It returns -1 when, in or
     * after the latest year, the month lies past the latest allowed one. It returns the latest
     * allowed day in that exact month, and the month's length otherwise.
     */
    private int dayLimit(final int month, final int year) {
        int currentYear = today.get(Calendar.YEAR);
        int currentMonth = today.get(Calendar.MONTH);

        int dayLimit;

        if ((year >= currentYear) && (month > currentMonth)) {
            dayLimit = -1;
        } else if (year == currentYear && month == currentMonth) {
            dayLimit = today.get(Calendar.DAY_OF_MONTH);
        } else {
            // Day 1 is set together with year and month, so the length is measured for that month
            // and not shifted by a leftover day such as 31.
            scratchCalendar.set(year, month, 1);
            // Example: month 1 (February) gives 29 in a leap year and 28 otherwise.
            dayLimit = scratchCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        }

        return dayLimit;
    }

    @Override
    public void onChanged(final WheelView wheel, final int oldValue, final int newValue) {
        final NorlaToWheelView component = (NorlaToWheelView) wheel;

        // Each adapter here maps a position to an Integer: a day number, a zero-based month or a
        // year.
        final Object item = component.getAdapter().getItem(newValue);
        Integer value = (Integer) item;
        // A day move only updates the day; the other fields are unaffected.
        if ((component == dayWheel)) {
            selectedDate.set(Calendar.DAY_OF_MONTH, value);
        } else if (wheel == monthWheel) {
            // Read before MONTH changes, so the old day can be carried over and clamped.
            final int day = selectedDate.get(Calendar.DAY_OF_MONTH);
            final int year = selectedDate.get(Calendar.YEAR);

            selectedDate.set(Calendar.MONTH, value);

            final int limit = dayLimit(value, year);
            // Example: day 31 followed by a move to month 3 (April) gives limit 30, so the day
            // becomes 30 and the day wheel goes to index 29.
            final int adjustedDay = Math.min(day, limit);

            //adjust selection
            selectedDate.set(Calendar.DAY_OF_MONTH, adjustedDay);
            dayWheel.setSelectedItem(adjustedDay - 1);
            final DayAdapter adapter = (DayAdapter) dayWheel.getAdapter();
            // Resizing the day adapter to the limit hides the days past it.
            adapter.setCurrentValue(limit);
        } else if (wheel == yearWheel) {
            // The month is clamped to the new year's limit first, and then the day is clamped to
            // that month's limit in the new year.
            final int newLimit = monthLimit(value);
            final int month = selectedDate.get(Calendar.MONTH);
            final int adjustedMonth = Math.min(month, newLimit);
            final int adjustedDay = Math.min(selectedDate.get(Calendar.DAY_OF_MONTH), dayLimit(adjustedMonth, value));

            //adjust selection
            selectedDate.set(Calendar.YEAR, value);
            selectedDate.set(Calendar.MONTH, adjustedMonth);
            selectedDate.set(Calendar.DAY_OF_MONTH, adjustedDay);
            monthWheel.setSelectedItem(adjustedMonth);
            final MonthAdapter adapter = (MonthAdapter) monthWheel.getAdapter();
            adapter.setCurrentValue(newLimit);
            // Runs the month branch again with the clamped month so the day adapter is resized for
            // the new year. For example, February's day count changes from 29 to 28 when moving
            // from a leap year to a common year.
            onChanged(monthWheel, month, adjustedMonth);
        }

        // Every branch, including the nested month call, reaches this line, so the subtitle tracks
        // selectedDate.
        setSubtitle(dateFormat.format(selectedDate.getTime()));
    }

    @Override
    protected void onPositiveClick() {
        if (listener != null) {
            // The month is passed zero-based, as Calendar stores it.
            listener.onDateSet(selectedDate.get(Calendar.DAY_OF_MONTH), selectedDate.get(Calendar.MONTH),
                    selectedDate.get(Calendar.YEAR));
        }
    }

    @Override
    public void show(final FragmentManager fragmentManager, final String tag) {
        // When a fragment with this tag already exists, this instance is not added; only the
        // existing picker's listener is replaced. This keeps one picker per tag and points it at
        // the latest caller's callback.
        final DatePickerFragment existingPicker = (DatePickerFragment) fragmentManager.findFragmentByTag(tag);
        if (existingPicker == null) {
            FragmentUtils.add(fragmentManager, tag, this, false);
        } else {
            existingPicker.setOnDateSetListener(listener);//update listener
        }
    }

    private static class DayAdapter extends PickerAdapter<Integer> {

        public DayAdapter() {
            super();
            // Shows 31 days until onContentViewCreated sets the real limit.
            currentValue = 31;
        }

        @Override
        public Integer getItem(final int position) {
            return valueAt(position);
        }

        @Override
        public Integer valueAt(final int position) {
            return position + 1;
        }

        @Override
        public int getCount() {
            return currentValue;
        }

        @Override
        protected String formatItem(final Integer item) {
            return formatNumber(item);
        }

        protected String formatNumber(final Integer number) {
            // Locale.US keeps plain ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d", number);
        }

        @Override
        protected void onItemSelectionChanged(final View itemView, final boolean isSelected) {
            final TextView view = (TextView) itemView;
            if (isSelected) {
                // Uses the date-picker text styles in place of PickerAdapter's general picker
                // styles.
                view.setTextAppearance(itemView.getContext(), R.style.NorlaTo_TextAppearance_DatePicker_Selected);
            } else {
                view.setTextAppearance(itemView.getContext(), R.style.NorlaTo_TextAppearance_DatePicker);
            }
        }

    }

    private static class YearAdapter extends PickerAdapter<Integer> {

        public YearAdapter() {
            super();
        }

        @Override
        public Integer getItem(final int position) {
            return valueAt(position);
        }

        @Override
        public Integer valueAt(final int position) {
            // Lists the newest year first: with currentValue L, position 0 is L and position 3 is
            // L - 3.
            return currentValue - position;
        }

        @Override
        public int getCount() {
            // Counts every year from 1900 to currentValue inclusive, matching the lower clamp in
            // restoreSelectedDate; a currentValue of 1990 gives 91 items.
            return currentValue - 1900 + 1;
        }

        @Override
        protected String formatItem(final Integer item) {
            return formatNumber(item);
        }

        protected String formatNumber(final Integer number) {
            return String.format(Locale.US, "%d", number);
        }

        @Override
        protected void onItemSelectionChanged(final View itemView, final boolean isSelected) {
            final TextView view = (TextView) itemView;
            if (isSelected) {
                view.setTextAppearance(itemView.getContext(), R.style.NorlaTo_TextAppearance_DatePicker_Selected);
            } else {
                view.setTextAppearance(itemView.getContext(), R.style.NorlaTo_TextAppearance_DatePicker);
            }
        }

    }

    private static class MonthAdapter extends PickerAdapter<Integer> {

        private final String[] monthNames;

        public MonthAdapter() {
            super();

            // Short month names come from the default locale, and each array index equals the
            // Calendar month number.
            final DateFormatSymbols dateFormatSymbols = DateFormatSymbols.getInstance();
            monthNames = dateFormatSymbols.getShortMonths();
            // Starts at the full array length, so every month is listed until setCurrentValue is
            // called.
            currentValue = monthNames.length;
        }

        @Override
        public Integer getItem(final int position) {
            return valueAt(position);
        }

        @Override
        public Integer valueAt(final int position) {
            return position;
        }

        @Override
        public int getCount() {
            // currentValue is the last allowed zero-based month, hence the +1, and the array
            // length caps the count.
            return Math.min(currentValue + 1, monthNames.length);//handle Java calendar index
        }

        @Override
        protected String formatItem(final Integer item) {
            return formatMonth(item);
        }

        protected String formatMonth(final Integer value) {
            return monthNames[value];
        }

        @Override
        protected void onItemSelectionChanged(final View itemView, final boolean isSelected) {
            final TextView view = (TextView) itemView;
            if (isSelected) {
                view.setTextAppearance(itemView.getContext(), R.style.NorlaTo_TextAppearance_DatePicker_Selected);
            } else {
                view.setTextAppearance(itemView.getContext(), R.style.NorlaTo_TextAppearance_DatePicker);
            }
        }
    }


    public static interface OnDateSetListener {

        /**
         * month is zero-based, with 0 for January.
         */
        public void onDateSet(final int day, final int month, final int year);

    }

}

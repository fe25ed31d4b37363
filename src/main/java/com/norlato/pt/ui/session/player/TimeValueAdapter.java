package com.norlato.pt.ui.session.player;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlato.api.domain.session.SessionComponent;
import com.norlato.pt.R;
import com.norlato.pt.ui.common.ItemWheelAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Adapter for the ItemWheelView that displays successive values for a SessionComponent.
 * The first value the adapter returns will be 0 (Zero).
 * Successive values increase by 1 rep where {@link SessionComponent#getFeedbackType()}
 * is REPS, and by 5 seconds otherwise.
 */

public final class TimeValueAdapter extends ItemWheelAdapter<Integer> {

    /**
     * Example: REPS feedback on a timed move gives 0 to 500 in steps of 1, which is 501 items.
     * Timed feedback on any other move gives 0, 5, … 200, which is 41 items.
     */
    private final List<Integer> values;
    private final Context c;
    private final boolean isReps;
    private final SimpleDateFormat df;

    /**
     * Creates a TimeValueAdapter for the given SessionComponent.
     * The values returned will depend on the FeedbackType and MoveType of the SessionComponent.
     * Always use this adapter with an ItemWheelView.
     *
     * @param context   The context
     * @param component The SessionComponent
     */
    public TimeValueAdapter(Context context, SessionComponent component) {
        super();
        this.c = context;
        // The resource pattern replaces the locale's short time pattern. The cast depends on
        // getTimeInstance returning a SimpleDateFormat.
        df = (SimpleDateFormat) SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
        df.applyPattern(context.getString(R.string.session_time_picker_item_format));
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        isReps = component.getFeedbackType() == SessionComponent.FeedbackType.REPS;
        // Limit to 500 for timed moves, otherwise to 200
        int MAX_TIME = component.getMoveType() == SessionComponent.MoveType.TIME ? 500 : 200;
        int increment = isReps ? 1 : 5;
        values = new ArrayList<>();
        // The upper bound is inclusive: 500 in steps of 5 gives 101 values, from 0 to 500.
        for (int i = 0; i <= MAX_TIME; i += increment) {
            values.add(i);
        }
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Integer getItem(int index) {
        return values.get(index);
    }

    @Override
    protected View createItemView(int index, View view, ViewGroup parent) {
        TextView tv;

        if (view != null) {
            tv = (TextView) view;
        } else {
            tv = new TextView(c);
            tv.setGravity(Gravity.CENTER);

            int itemHeight = c.getResources().getDimensionPixelSize(R.dimen.session_player_component_item_height);
            tv.setHeight(itemHeight);
        }

        Integer item = getItem(index);

        // Seconds are turned into epoch milliseconds (75 becomes 75000) and shown through the
        // resource pattern.
        String text = isReps ?
                String.valueOf(item) :
                df.format(new Date(item * 1000L));

        tv.setText(text);

        return tv;
    }

    @Override
    protected CharSequence getItemDescription(int index) {
        Context context = c;
        String description = null;
        Integer secondTime = getItem(index);
        if (secondTime != null) {
            if (isReps) {
                description = context.getString(R.string.accessibility_session_feedback_reps, secondTime);
            } else {
                // Example: 75 seconds reads as 1 minute 15 seconds, while 45 has no minutes and
                // uses the seconds-only text.
                int seconds = (int) (secondTime % 60L);
                String secondsString = context.getResources().getQuantityString(R.plurals.seconds, seconds);
                int minutes = (int) (secondTime / 60L);
                if (minutes > 0) {
                    String minutesString = context.getResources().getQuantityString(R.plurals.minutes, minutes);
                    description = context.getString(R.string.accessibility_minutes_seconds, minutes, minutesString, seconds, secondsString);
                } else {
                    description = context.getString(R.string.accessibility_seconds, seconds, secondsString);
                }
            }
        }

        return description;
    }

    @Override
    protected void onItemSelectionChanged(View view, boolean isSelected) {
        final TextView tv = (TextView) view;

        if (isSelected) {
            tv.setTextAppearance(view.getContext(), R.style.NorlaTo_TextAppearance_Headline_Blue);
        } else {
            tv.setTextAppearance(view.getContext(), R.style.NorlaTo_TextAppearance_Subheading_Light3);
        }
    }

    /**
     * Returns the value of this TimeValueAdapter which matches the given position, depending on the
     * SessionComponent used to initialise the adapter.
     * The value returned will either be a rep count, when the SessionComponent has a FeedbackType of REPS,
     * or a time value in seconds otherwise.
     *
     * @param position The position of the item within the adapter's value set
     * @return The value at this position or -1 if the position is out of range
     */
    public int valueAt(int position) {
        // Every stored value is zero or more, so -1 cannot be confused with a real value.
        if (position >= 0 && position < values.size()) {
            return values.get(position);
        } else {
            return -1;
        }
    }

    /**
     * Linear search that returns -1 for values off the step grid, for example 7 when the step is
     * 5.
     */
    public int indexOf(int seconds) {
        // Find value index
        int position = -1;
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) == seconds) {
                position = i;
                break;
            }
        }
        return position;
    }


}

package com.norlato.pt.ui.profile.picker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlato.pt.R;
import com.norlato.pt.ui.common.ItemWheelAdapter;

/**
 * Base adapter layer for Picker classes, e.g. Height Picker, Date Picker, which based on {@link WheelView} component.
 */
abstract class PickerAdapter<T> extends ItemWheelAdapter<T> {

    /**
     * Integer.MAX_VALUE marks "no limit set". currentValue holds it until setCurrentValue is
     * called.
     */
    protected final int noValue;

    protected int currentValue;

    PickerAdapter() {
        super();
        noValue = Integer.MAX_VALUE;
        currentValue = noValue;
    }

    /**
     * Define the limit value for adapter.
     *
     * @param currentValue the limit of adapter values, e.g. December for month picker.
     */
    public void setCurrentValue(final int currentValue) {
        // The refresh makes the wheel re-read getCount and redraw with the new limit.
        this.currentValue = currentValue;
        refresh();
    }

    @Override
    protected View createItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
        {
            convertView = createItemView(parent);
        }

        bindText(position, convertView);

        return convertView;
    }

    @Override
    public View createView(View convertView, ViewGroup parent) {
        if (convertView == null)
        {
            convertView = createItemView(parent);
        }

        clearText(convertView);

        return convertView;
    }

    private void clearText(View convertView) {
        TextView view = (TextView) convertView;
        view.setText("");
    }

    @SuppressWarnings("unchecked")
    private void bindText(int position, View convertView) {
        T item = (T) getItem(position);

        final String formattedValue = formatItem(item);
        TextView view = (TextView) convertView;
        view.setText(formattedValue);
    }

    private View createItemView(ViewGroup parent) {
        View convertView = View.inflate(parent.getContext(), R.layout.i_picker, null);
        return convertView;
    }

    /**
     * Text formating method for each item in the collection.
     *
     * @param item item value to be formatted.
     * @return formated String.
     */
    protected abstract String formatItem(T item);

    /**
     * The value shown at a position of the wheel.
     *
     * @param position wheel position.
     * @return the value at that position.
     */
    public abstract T valueAt(int position);

    /**
     * The default picker styles. The date adapters override this with date-specific styles.
     */
    @Override
    protected void onItemSelectionChanged(View itemView, boolean isSelected) {
        TextView view = (TextView) itemView;
        if (isSelected) {
            view.setTextAppearance(itemView.getContext(), R.style.NorlaTo_TextAppearance_Picker_Selected);
        } else {
            view.setTextAppearance(itemView.getContext(), R.style.NorlaTo_TextAppearance_Picker);
        }
    }

}

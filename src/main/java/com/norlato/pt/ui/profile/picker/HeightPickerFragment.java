/*
 * Lets the user pick a height either in whole centimetres on one wheel or in feet and inches on
 * two wheels. When the positive button is pressed, it passes the resulting Height to an
 * OnHeightSelectedListener. The builder stores an optional Height as a serializable argument.
 * onContentViewCreated reads it from the bundle it receives or uses Height.defaultHeight(), and
 * updateUnitLayout then shows the layout for that unit system and positions its wheels. The height
 * field is the shared state: onChanged rewrites its value from the wheels, and the action button
 * replaces it with a default in the other system.
 */
package com.norlato.pt.ui.profile.picker;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

import com.norlato.api.domain.user.Height;
import com.norlato.api.domain.user.UnitSystem;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.common.BaseDialogFragment;
import com.norlato.pt.ui.common.NorlaToWheelView;

import java.util.Locale;

/**
 * The picker which allow to set a height for single position.
 */
public class HeightPickerFragment extends BaseDialogFragment implements OnWheelChangedListener {

    /**
     * Key the builder writes into the arguments and onContentViewCreated reads back from its
     * bundle.
     */
    private static final String ARG_HEIGHT = "ARG_HEIGHT";

    private Button actionButton;//the handler to change a measurement unit

    private View imperialLayout;//the handler of layout with selectors for foot and inches
    private NorlaToWheelView ftWheel;//foot picker for Imperial layout
    private NorlaToWheelView inWheel;//inches picker, extension for foot selection

    private View metricLayout;//the handler of layout with selectors for centimeters
    private NorlaToWheelView cmWheel;//selector for metric system

    /**
     * The current selection. Wheel moves change its value in place, and the unit button replaces
     * it with a new object.
     */
    private Height height;
    private OnHeightSelectedListener listener;//callback listener

    //region Builder

    public static class HeightPickerBuilder {

        private Height height;

        private OnHeightSelectedListener listener;

        public HeightPickerBuilder setHeight(final Height height) {
            this.height = height;
            return this;
        }

        public HeightPickerBuilder setListener(final OnHeightSelectedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A null height is left out of the arguments, so onContentViewCreated falls back to
         * Height.defaultHeight().
         */
        public HeightPickerFragment build() {
            final Bundle args = new Bundle();

            if (height != null) {
                args.putSerializable(ARG_HEIGHT, height);
            }

            final HeightPickerFragment heightFragment = new HeightPickerFragment();
            heightFragment.setArguments(args);
            heightFragment.setListener(listener);

            return heightFragment;
        }
    }

    //endregion

    //region Getters & Setters

    public void setListener(final OnHeightSelectedListener listener) {
        this.listener = listener;
    }

    //endregion

    //region BaseDialogFragment Overrides

    @Override
    protected void bindViews(final View rootView, final Bundle savedInstanceState) {
        super.bindViews(rootView, savedInstanceState);

        setTitle(getString(R.string.height_picker_title));

        actionButton = rootView.findViewById(R.id.dialog_action_button);
        // The dialog's action button is made visible here and serves as the unit toggle.
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switching discards the current pick and starts again from Height.defaultHeight()
                // in the target system.
                if (height.getUnitSystem() == UnitSystem.METRIC) {
                    //switch to US
                    height = Height.defaultHeight();
                    // Rebuilds the value from its feet and remaining-inch parts, the same two
                    // numbers the imperial wheels show.
                    final int ft = Height.getFeet(height.getValue());
                    final int in = Height.getRemainingInches(height.getValue());
                    height.setValue(Height.toTotalInches(ft, in));
                } else {
                    height = Height.defaultHeight();
                    height = height.convertTo(UnitSystem.METRIC);
                    // The cast drops any fraction after conversion, so 175.9 becomes 175 and the
                    // value lands on one centimetre item.
                    height.setValue((int) height.getValue());//adjust value to display as integer
                }
                updateUnitLayout();
            }

        });
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_height_picker, container, false);
    }

    @Override
    protected void onContentViewCreated(View content, Bundle savedState) {
        // Starts from the default and is replaced when the bundle carries ARG_HEIGHT; the wheels
        // are later positioned from this field.
        height = Height.defaultHeight();//default value
        if (savedState != null) {
            if (savedState.containsKey(ARG_HEIGHT)) {
                final Object value = savedState.getSerializable(ARG_HEIGHT);
                height = (Height) value;
            }
        }

        metricLayout = content.findViewById(R.id.height_picker_metric_layout);
        imperialLayout = content.findViewById(R.id.height_picker_imperial_layout);

        cmWheel = content.findViewById(R.id.height_picker_cm);
        final CmAdapter cmAdapter = new CmAdapter();
        cmWheel.setAdapter(cmAdapter);
        cmWheel.addChangingListener(this);

        ftWheel = content.findViewById(R.id.height_picker_ft);
        final FootAdapter footAdapter = new FootAdapter();
        ftWheel.setAdapter(footAdapter);
        ftWheel.addChangingListener(this);

        inWheel = content.findViewById(R.id.height_picker_in);
        final InchAdapter inchAdapter = new InchAdapter();
        inWheel.setAdapter(inchAdapter);
        inWheel.addChangingListener(this);

        //update layout and subtitle
        updateUnitLayout();
    }

    //endregion

    @Override
    public void onChanged(final WheelView wheel, final int oldValue, final int newValue) {
        // Each branch rebuilds the whole value: from the cm wheel alone in metric, or from both
        // imperial wheels together.
        if (wheel == cmWheel) {
            final CmAdapter adapter = (CmAdapter) cmWheel.getViewAdapter();
            // Converts a position to centimetres: index 144 is 175 cm.
            final int centimeters = adapter.valueAt(newValue);
            height.setValue(centimeters);
        } else if (wheel == ftWheel) {
            final FootAdapter adapter = (FootAdapter) ftWheel.getViewAdapter();
            // Feet start at 1, so index 4 is 5 ft.
            final int footValue = adapter.valueAt(newValue);
            final InchAdapter inAdapter = (InchAdapter) inWheel.getViewAdapter();
            // The wheel that did not move is read from its adapter's selected position, so both
            // parts are combined.
            final int inchValue = inAdapter.valueAt(inAdapter.getSelectedPosition());
            height.setValue(Height.toTotalInches(footValue, inchValue));
        } else if (wheel == inWheel) {
            final InchAdapter adapter = (InchAdapter) inWheel.getViewAdapter();
            final int valueInches = adapter.valueAt(newValue);
            final FootAdapter footAdapter = (FootAdapter) ftWheel.getViewAdapter();
            final int footValue = footAdapter.valueAt(footAdapter.getSelectedPosition());
            height.setValue(Height.toTotalInches(footValue, valueInches));
        }

        // The subtitle is refreshed after every wheel move.
        setSubtitle(height.format(wheel.getContext()));
    }

    @Override
    protected void onPositiveClick() {
        // The listener receives this fragment's own Height object.
        super.onPositiveClick();
        if (listener != null) {
            listener.onHeightSelected(height);
        }
    }

    /**
     * Update layout when unit system changed.
     */
    private void updateUnitLayout() {
        // Stops any scroll in progress before the wheels are repositioned.
        ftWheel.stopScrolling();
        inWheel.stopScrolling();
        cmWheel.stopScrolling();

        final UnitSystem unitSystem = height.getUnitSystem();
        // Only US and METRIC change the layout; any other unit system leaves both layouts as they
        // are and only refreshes the subtitle.
        switch (unitSystem) {
            case US://imperial system
                // Each listener is removed while its wheel is repositioned, so no change
                // notification from this move reaches onChanged and rewrites height from a
                // half-updated pair of wheels.
                ftWheel.removeChangingListener(this);
                // FootAdapter starts at 1, so 5 ft goes to index 4.
                ftWheel.setSelectedItem(Height.getFeet(height.getValue()) - 1);//exclude zero from collection
                ftWheel.addChangingListener(this);

                inWheel.removeChangingListener(this);
                // InchAdapter starts at 0, so the remaining inches are used as the index directly.
                inWheel.setSelectedItem(Height.getRemainingInches(height.getValue()));
                inWheel.addChangingListener(this);

                // INVISIBLE, unlike GONE, keeps the hidden layout's space in the dialog.
                metricLayout.setVisibility(View.INVISIBLE);
                imperialLayout.setVisibility(View.VISIBLE);
                // The button is labelled with the system it will switch to, not the current one.
                actionButton.setText(R.string.height_picker_metric_system);
                actionButton.setContentDescription(getString(R.string.accessibility_settings_change_unit_button,
                        getString(R.string.height_picker_metric_system)));
                break;

            case METRIC://metric system
                cmWheel.removeChangingListener(this);
                // Example: 175 cm becomes index 144; the cast drops any fraction of the value.
                cmWheel.setSelectedItem((int) (height.getValue() - 31.0f));//values start from 31 cm
                cmWheel.addChangingListener(this);

                imperialLayout.setVisibility(View.INVISIBLE);
                metricLayout.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.height_picker_imperial_system);
                actionButton.setContentDescription(getString(R.string.accessibility_settings_change_unit_button,
                        getString(R.string.height_picker_imperial_system)));
                break;
        }

        setSubtitle(height.format(actionButton.getContext()));
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // When a fragment with this tag already exists, this instance is not added; only the
        // existing picker gets this listener.
        final HeightPickerFragment existingPicker = (HeightPickerFragment) fragmentManager.findFragmentByTag(tag);
        if (existingPicker == null) {
            FragmentUtils.add(fragmentManager, tag, this, false);
        } else {
            existingPicker.setListener(listener);//update listener
        }
    }

    /**
     * Interface for callback, which accepts selected height.
     */
    public static interface OnHeightSelectedListener {

        public void onHeightSelected(final Height height);

    }

    // region Adapters

    private static class CmAdapter extends PickerAdapter<Integer> {

        @Override
        public Integer getItem(final int position) {
            return valueAt(position);
        }

        @Override
        public Integer valueAt(final int position) {
            // Position 0 is 31 cm, so the index is the height minus 31.
            return position + 31;//min value 31 cm
        }

        @Override
        public int getCount() {
            // 272 items cover 31 through 302 cm (31 + 271).
            return 272;//max value 302 cm
        }

        @Override
        protected String formatItem(final Integer item) {
            return formatNumber(item);
        }

        protected String formatNumber(final Integer number) {
            // Locale.US keeps plain ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d", number);
        }

    }

    private static class FootAdapter extends PickerAdapter<Integer> {

        @Override
        public Integer getItem(final int position) {
            return valueAt(position);
        }

        @Override
        public Integer valueAt(final int position) {
            // Positions 0 to 8 show 1 to 9 feet.
            return position + 1;//handle zero index
        }

        @Override
        public int getCount() {
            return 9;//9 feet maximum
        }

        @Override
        protected String formatItem(final Integer item) {
            return formatNumber(item);
        }

        protected String formatNumber(final Integer number) {
            return String.format(Locale.US, "%d", number);
        }

    }

    private static class InchAdapter extends PickerAdapter<Integer> {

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
            // Inches run from 0 to 11.
            return 12;
        }

        @Override
        protected String formatItem(final Integer item) {
            return formatNumber(item);
        }

        protected String formatNumber(final Integer number) {
            return String.format(Locale.US, "%d", number);
        }

    }

    // endregion

}

/*
 * Shows a dialog for picking a body weight on scroll wheels, either whole kilograms plus tenths or
 * whole pounds, and reports the chosen value to a listener when the positive button is pressed.
 * The fragment keeps one mutable Weight. A move on any of the three wheels rewrites it in
 * onChanged and updates the subtitle, while refreshViews pushes it back onto the wheels and shows
 * the layout for its unit system. A wheel index and its value are linked through the adapters,
 * whose valueAt adds the unit's minimum to the index. The listener lives only in a field, so show
 * hands it to any instance already shown under the same tag.
 */
package com.norlato.pt.ui.profile.picker;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.OnWheelChangedListener;

import com.norlato.api.domain.user.UnitSystem;
import com.norlato.api.domain.user.Weight;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.common.BaseDialogFragment;
import com.norlato.pt.ui.common.NorlaToWheelView;

import java.io.Serializable;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class WeightPickerFragment extends BaseDialogFragment implements OnWheelChangedListener {

	/**
	 * Collects the optional starting weight and the listener before the dialog is created; the
	 * weight goes into the arguments bundle only when it is non-null, and the listener is set
	 * directly on the new instance.
	 */
	public static class Builder {

		private Weight weight;
		private OnWeightChangedListener listener;

		public Builder setWeight(Weight weight) {
			this.weight = weight;
			return this;
		}

		public Builder setListener(OnWeightChangedListener listener) {
			this.listener = listener;
			return this;
		}

		public WeightPickerFragment build() {
			final Bundle args = new Bundle();
			if (weight != null) {
				args.putSerializable(ARG_WEIGHT, weight);
			}

			final WeightPickerFragment fragment = new WeightPickerFragment();
			fragment.setArguments(args);
			fragment.setListener(listener);

			return fragment;
		}
	}

	public interface OnWeightChangedListener {

		void onWeightChanged(Weight weight);
	}

	private static final String ARG_WEIGHT = "ARG_WEIGHT";

	/**
	 * Lowest value on each wheel: index 0 of the kilogram wheel is 15 kg and index 0 of the pound
	 * wheel is 30 lbs, so a value maps to the index value minus this minimum.
	 */
	private static final int MIN_METRIC_KG = 15;
	private static final int MIN_IMPERIAL_LBS = 30;

	/**
	 * Not saved in any bundle, so a recreated dialog has no listener until one is set again.
	 */
	private OnWeightChangedListener listener;

	private View metricLayout;
	private View imperialLayout;

	private NorlaToWheelView lbsWheel;
	private NorlaToWheelView kgWheel;
	private NorlaToWheelView gramWheel;

	private Button actionButton;

	/**
	 * Shared by onChanged, refreshViews and the action button; its unit system decides which
	 * layout is visible.
	 */
	private Weight weight;

	public void setListener(OnWeightChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void bindViews(View view, Bundle savedInstanceState) {
		super.bindViews(view, savedInstanceState);

		setTitle(getString(R.string.weight_picker_title));

		actionButton = view.findViewById(R.id.dialog_action_button);
		actionButton.setVisibility(View.VISIBLE);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both branches replace the current value with Weight.defaultWeight() and cut off
				// its fraction; the else branch converts to metric before truncating, and
				// refreshViews then redraws the wheels for the resulting unit.
				if (weight.getUnitSystem() == UnitSystem.METRIC) {
					weight = Weight.defaultWeight();
					weight.setValue((int) weight.getValue());
				} else {
					weight = Weight.defaultWeight();
					weight = weight.convertTo(UnitSystem.METRIC);
					weight.setValue((int) weight.getValue());
				}
				refreshViews();
			}
		});
	}

	@Override
	protected View createContentView(LayoutInflater inflater,
	        ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.f_weight_picker, container, false);
	}

	@Override
	protected void onContentViewCreated(View view,
			Bundle savedInstanceState) {

		// Starts from the default weight and replaces it only with a Weight found under ARG_WEIGHT
		// in the saved state.
		weight = Weight.defaultWeight();
		if ((savedInstanceState != null) && savedInstanceState.containsKey(ARG_WEIGHT)) {
			final Serializable serializable = savedInstanceState
					.getSerializable(ARG_WEIGHT);
			weight = (Weight) serializable;
		}

		metricLayout = view.findViewById(R.id.weight_picker_metric_layout);
		imperialLayout = view
				.findViewById(R.id.weight_picker_imperial_layout);

		kgWheel = (NorlaToWheelView) view
				.findViewById(R.id.weight_picker_kg);
		kgWheel.setAdapter(new WeightPickerFragment.MetricWeightAdapter());
		kgWheel.addChangingListener(this);

		final TextView divider = (TextView) view
				.findViewById(R.id.weight_picker_metric_divider);
		// The label between the kilogram and tenths wheels uses the default locale's decimal
		// separator, for example a comma in many European locales, while the wheel digits
		// themselves stay in Locale.US.
		divider.setText(String
				.valueOf(new DecimalFormatSymbols().getDecimalSeparator()));
		gramWheel = (NorlaToWheelView) view
				.findViewById(R.id.weight_picker_g);
		gramWheel.setAdapter(new WeightPickerFragment.GramWeightAdapter());
		gramWheel.addChangingListener(this);

		lbsWheel = (NorlaToWheelView) view
				.findViewById(R.id.weight_picker_lbs);
		lbsWheel.setAdapter(new WeightPickerFragment.ImperialWeightAdapter());
		lbsWheel.addChangingListener(this);

		// refreshViews needs all three wheels and the action button, so it runs only after they
		// are bound.
		refreshViews();
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == kgWheel) {
			final MetricWeightAdapter adapter = (MetricWeightAdapter) kgWheel
					.getViewAdapter();
			final int kg = adapter.valueAt(newValue);
			// Replaces the whole kilograms and keeps the tenths: for 70.4 kg, moving the wheel to
			// index 10 gives kg = 25, and 25 + (70.4 - 70) = 25.4.
			final float newWeight = kg + weight.getValue() - (int) weight.getValue();
			weight.setValue(newWeight);
		} else if (wheel == gramWheel) {
			final GramWeightAdapter adapter = (GramWeightAdapter) gramWheel
					.getViewAdapter();
			final int gram = adapter.valueAt(newValue);
			// each step of this wheel is a tenth of a kilogram
			final float newWeight = (int) weight.getValue() + (gram * 0.1f);
			weight.setValue(newWeight);
		} else if (wheel == lbsWheel) {
			final ImperialWeightAdapter adapter = (ImperialWeightAdapter) lbsWheel
					.getViewAdapter();
			// The pound wheel sets a whole number: index 120 gives 30 + 120 = 150 lbs, dropping
			// any fraction.
			final int pounds = adapter.valueAt(newValue);
			weight.setValue(pounds);
		}

		// The subtitle follows each wheel move, so it shows the value that onPositiveClick would
		// report.
		setSubtitle(weight.format(wheel.getContext()));
	}

	@Override
	protected void onPositiveClick() {
		super.onPositiveClick();

		// The listener may be null if the dialog was recreated or built without one; the chosen
		// weight is then not reported.
		if (listener != null) {
			listener.onWeightChanged(weight);
		}
	}

	@Override
	public void show(final FragmentManager manager, final String tag) {
		final WeightPickerFragment fragment = (WeightPickerFragment) manager
				.findFragmentByTag(tag);
		// If a dialog with this tag is already present, this instance is not added, and the
		// existing one only receives this instance's listener, so a repeated show call does not
		// stack a second dialog.
		if (fragment == null) {
			FragmentUtils.add(manager, tag, this, false);
		} else {
			fragment.setListener(listener);
		}
	}

	private void refreshViews() {
		// Scrolling is stopped first so a running fling does not deliver a later onChanged that
		// overwrites the value set below.
		lbsWheel.stopScrolling();
		kgWheel.stopScrolling();
		gramWheel.stopScrolling();
		final UnitSystem unit = weight.getUnitSystem();
		final float value = weight.getValue();

		// Units other than US and METRIC match neither case; the wheels and layouts stay as they
		// were and only the subtitle is updated.
		switch (unit) {
		case US:
			// The listener is removed around setSelectedItem so the programmatic selection does
			// not call onChanged and rewrite weight; for example, 150 lbs selects index 120.
			lbsWheel.removeChangingListener(this);
			lbsWheel
					.setSelectedItem((int) (value - MIN_IMPERIAL_LBS));
			lbsWheel.addChangingListener(this);
			metricLayout.setVisibility(View.INVISIBLE);
			imperialLayout.setVisibility(View.VISIBLE);
			actionButton.setText(R.string.weight_picker_metric_system);
			actionButton.setContentDescription(
					getString(R.string.accessibility_settings_change_unit_button,
							getString(R.string.weight_picker_metric_system)));
			break;
		case METRIC:
			kgWheel.removeChangingListener(this);
			// Example: 72.3 kg selects kilogram index 72 - 15 = 57.
			kgWheel.setSelectedItem((int) (value - MIN_METRIC_KG));
			kgWheel.addChangingListener(this);
			gramWheel.removeChangingListener(this);
			// The tenths index is rounded rather than truncated because float subtraction is
			// inexact: 72.3 - 72 is about 0.2999, and times 10 that rounds to 3, where a cast
			// would give 2.
			gramWheel.setSelectedItem(Math
					.round((value - ((int) (value))) * 10f));
			gramWheel.addChangingListener(this);
			imperialLayout.setVisibility(View.INVISIBLE);
			metricLayout.setVisibility(View.VISIBLE);
			actionButton.setText(R.string.weight_picker_imperial_system);
			actionButton.setContentDescription(
					getString(R.string.accessibility_settings_change_unit_button,
							getString(R.string.weight_picker_imperial_system)));
			break;
		}

		setSubtitle(weight.format(actionButton.getContext()));
	}

	private static class MetricWeightAdapter extends PickerAdapter {

		protected String formatNumber(Integer number) {
			// Locale.US keeps the digits ASCII whatever the device locale is.
			return String.format(Locale.US, "%d", number);
		}

		public Integer valueAt(int index) {
			return index + MIN_METRIC_KG;
		}

		@Override
		protected String formatItem(Object object) {
			return formatNumber((Integer) object);
		}

		@Override
		public int getCount() {
			// 666 items, each value being the index plus 15, give kilogram values 15 to 680.
			return 666;
		}

		@Override
		public Object getItem(int index) {
			return valueAt(index);
		}
	}

	private static class GramWeightAdapter extends PickerAdapter {

		protected String formatNumber(Integer number) {
			return String.format(Locale.US, "%d", number);
		}

		public Integer valueAt(int index) {
			return index;
		}

		@Override
		protected String formatItem(Object object) {
			return formatNumber((Integer) object);
		}

		@Override
		public int getCount() {
			// Ten items with values 0 to 9, each one tenth of a kilogram.
			return 10;
		}

		@Override
		public Object getItem(int index) {
			return valueAt(index);
		}
	}

	private static class ImperialWeightAdapter extends PickerAdapter {

		protected String formatNumber(Integer number) {
			return String.format(Locale.US, "%d", number);
		}

		public Integer valueAt(int index) {
			return index + MIN_IMPERIAL_LBS;
		}

		@Override
		protected String formatItem(Object object) {
			return formatNumber((Integer) object);
		}

		@Override
		public int getCount() {
			// 1471 items starting at 30 give pound values 30 to 1500.
			return 1471;
		}

		@Override
		public Object getItem(int index) {
			return valueAt(index);
		}
	}
}

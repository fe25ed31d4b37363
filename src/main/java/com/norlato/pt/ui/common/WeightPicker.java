/*
 * Offers weight input in pounds, in stone plus pounds, or in kilograms. Each row of unitOptions
 * pairs a main unit with an optional second unit, and the matching row of unitValues gives their
 * maxima. setPosition loads one row into the picker and refreshes the slot.
 */
package com.norlato.pt.ui.common;

import android.content.Context;
import android.util.AttributeSet;

import com.norlato.api.Weight;
import com.norlato.pt.R;

public class WeightPicker extends MeasurablePicker
{
	@Override
	protected Enum[][] getOptions()
	{
		return getUnitOptions();
	}
	
	Weight.WeightUnits[][] unitOptions = new Weight.WeightUnits[][] {
		{Weight.WeightUnits.LBS, null},
		{Weight.WeightUnits.STONE,Weight.WeightUnits.LBS},
		{Weight.WeightUnits.KG, null}};

	/**
	 * For stone, the first bound is the stone maximum turned into a Weight value, and the second
	 * is the child count minus one.
	 */
	float[][] unitValues = new float[][] {
		{(float)Weight.WeightUnits.LBS.getMaximumValue(),0},
		{(float)new Weight(Weight.WeightUnits.STONE.getMaximumValue(),Weight.WeightUnits.STONE).getValue(),(float)(Weight.WeightUnits.STONE.getChildrenCount()-1)},
		{(float)Weight.WeightUnits.KG.getMaximumValue(),0}};

	public WeightPicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The slot is assigned before initPicker runs.
		slot = new WeightSlot();
		initPicker();
	}
	
	@Override
	protected void setPosition(int item)
	{	
		if(unitOptions[item][1] != null)//has a secondary unit
			setValues(new Weight(0.0,unitOptions[item][0]),new Weight(0.0, unitOptions[item][1]),unitValues[item][0], unitValues[item][1]);
		else
			setValues(new Weight(0.0,unitOptions[item][0]),null,unitValues[item][0], unitValues[item][1]);

		slot.refresh();
	}

	protected Weight.WeightUnits[][] getUnitOptions() { return unitOptions; }
	@Override
	protected String getPickerName() { return getContext().getString(R.string.weight_units); }

	public class WeightSlot extends PickerItemBase<Weight.WeightUnits, Weight>
	{
		WeightSlot()
		{
			super();
			setValue(new Weight(0.0, unitOptions[0][0]));
		}
	}
}

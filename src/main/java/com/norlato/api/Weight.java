/*
 * Pairs an immutable value with a unit and converts it to another unit through WeightConverter.
 * WeightUnits also carries picker bounds for each unit, derived from the maximums of the domain
 * Weight model.
 */
package com.norlato.api;

import com.norlato.api.b.WeightConverter;

/**
 * A weight in one of several units, used where the unit is chosen by locale (kilograms, pounds or
 * stone) rather than by the user's {@link com.norlato.api.domain.user.UnitSystem}; see
 * {@link com.norlato.api.domain.user.Weight} for that model.
 */
public class Weight {

    /**
     * Units a weight can be held in. The maximum value is the largest weight a picker offers in
     * the unit; the children count is the number of sub-unit steps in one unit (14 pounds in a
     * stone), 0 for units without a sub-unit.
     */
    public enum WeightUnits {
        /**
         * The gram bound is the kilogram bound times 1000.
         */
        GRAMS(com.norlato.api.domain.user.Weight.MAX_WEIGHT_KG * 1000, 0),
        KG(com.norlato.api.domain.user.Weight.MAX_WEIGHT_KG, 0),
        LBS(com.norlato.api.domain.user.Weight.MAX_WEIGHT_LBS, 0),
        /**
         * Integer division by 14 drops leftover pounds: a pound maximum of 500 gives 35 stone, not
         * 35.7.
         */
        STONE(com.norlato.api.domain.user.Weight.MAX_WEIGHT_LBS / 14, 14);

        private final int maximumValue;
        private final int childrenCount;

        WeightUnits(int maximumValue, int childrenCount) {
            this.maximumValue = maximumValue;
            this.childrenCount = childrenCount;
        }

        public int getMaximumValue() {
            return maximumValue;
        }

        public int getChildrenCount() {
            return childrenCount;
        }
    }

    private final double value;
    private final WeightUnits units;

    public Weight(double value, WeightUnits units) {
        this.value = value;
        this.units = units;
    }

    public double getValue() {
        return value;
    }

    public WeightUnits getUnits() {
        return units;
    }

    /**
     * Converts with {@link WeightConverter}; converting to the same unit returns this object.
     */
    public Weight convertTo(WeightUnits toUnits) {
        // The conversion itself happens in WeightConverter; this object's value and units are
        // final and never change.
        return WeightConverter.convert(this, toUnits);
    }
}

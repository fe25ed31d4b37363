/*
 * Immutable length that converts between centimetres and feet by multiplying or dividing by
 * CM_PER_FOOT. Every real conversion yields a new object.
 */
package com.norlato.api.domain;

/**
 * A length in centimetres or (decimal) feet, used where the unit is chosen by locale rather than
 * by the user's {@link com.norlato.api.domain.user.UnitSystem}; see
 * {@link com.norlato.api.domain.user.Height} for that model.
 */
public class Length {

    /**
     * Centimetres in one foot.
     */
    private static final double CM_PER_FOOT = 30.48;

    public enum LengthUnits {
        CM,
        FEET
    }

    private final double value;
    private final LengthUnits units;

    public Length(double value, LengthUnits units) {
        this.value = value;
        this.units = units;
    }

    public double getValue() {
        return value;
    }

    /**
     * Converting to the same unit returns this object. 6 ft is 182.88 cm.
     */
    public Length convertTo(LengthUnits toUnits) {
        // Returning this is possible because both fields are final, so callers cannot observe the
        // sharing.
        if (toUnits == units) {
            return this;
        }
        // With only two units, any target other than the current unit is the other one: CM
        // multiplies and FEET divides. For example, 100 cm / 30.48 is about 3.2808 ft. Results are
        // doubles and can carry rounding error.
        return toUnits == LengthUnits.CM
                ? new Length(value * CM_PER_FOOT, LengthUnits.CM)
                : new Length(value / CM_PER_FOOT, LengthUnits.FEET);
    }
}

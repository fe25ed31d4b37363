/*
 * Holds a weight value with its unit system, where US values are pounds and METRIC values are
 * kilograms, and converts between them at 2.20462 pounds per kilogram. User keeps weight in
 * SERVER_UNIT_SYSTEM, so fromUser builds a US Weight and converts it to the user's preferred
 * system. getServerValue and equals convert back. format hands the unrounded float to a string
 * resource for each system.
 */
package com.norlato.api.domain.user;

import android.content.Context;

import java.io.Serializable;

/**
 * The {@link Weight} class represents the user's weight.
 * 
 */
public class Weight implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * Pounds per kilogram; multiplying by it turns kilograms into pounds, and dividing by it does
     * the reverse.
     */
    private static final float LBS_KG_RATIO = 2.20462F;

    /**
     * Input bounds for each system; the constructors and setValue here do not check them.
     */
    public static final int MIN_WEIGHT_KG = 15;
    public static final int MIN_WEIGHT_LBS = 30;
    public static final int MAX_WEIGHT_KG = 680;
    public static final int MAX_WEIGHT_LBS = 1500;

    /**
     * Used only by defaultWeight, in US pounds.
     */
    private static final float DEFAULT_WEIGHT_LBS = 150F;

    // -----------------------------------------------
    // Fields
    // -----------------------------------------------

    private float value;

    private final UnitSystem unitSystem;

    // -----------------------------------------------
    // Constructors
    // -----------------------------------------------

    public Weight(float value, UnitSystem unitSystem) {
        // A null system falls back to SERVER_UNIT_SYSTEM, so unitSystem is never null after
        // construction.
        if (unitSystem == null) {
            unitSystem = UnitSystem.SERVER_UNIT_SYSTEM;
        }

        this.unitSystem = unitSystem;
        this.value = value;
    }

    /**
     * Copies another weight's value and unit; a null argument throws NullPointerException.
     */
    public Weight(Weight weight) {
        this.value = weight.value;
        this.unitSystem = weight.unitSystem;
    }

    // -----------------------------------------------
    // Getters and Setters
    // -----------------------------------------------

    public float getValue() {
        return value;
    }

    public float getServerValue() {
        // Returns the value in server units, pounds; for example a METRIC 68 gives 68 * 2.20462 ≈
        // 149.91.
        UnitSystem serverUnits = UnitSystem.SERVER_UNIT_SYSTEM;
        return convertTo(serverUnits).getValue();
    }

    public void setValue(float value) {
        this.value = value;
    }

    public UnitSystem getUnitSystem() {
        return unitSystem;
    }

    // -----------------------------------------------
    // Conversion functions
    // -----------------------------------------------

    public Weight convertTo(UnitSystem otherSystem) {
        Weight convertedWeight;
        // When the systems already match, the method returns this same object, so a later setValue
        // on the result also changes the original.
        if (unitSystem != otherSystem) {
            // There are only two systems, so any target other than METRIC means US, and kilograms
            // are converted to pounds.
            if (otherSystem == UnitSystem.METRIC) {
                convertedWeight = new Weight(lbsToKg(this.value), UnitSystem.METRIC);
            } else {
                convertedWeight = new Weight(kgToLbs(this.value), UnitSystem.US);
            }
        } else {
            convertedWeight = this;
        }
        return convertedWeight;
    }

    // -----------------------------------------------
    // Formatting functions
    // -----------------------------------------------

    /**
     * Formats a user's weight into a locale specific string.
     * 
     * @param context
     *            - context to access resources
     * @return {@link String}
     */
    public String format(Context context) {
        String formattedWeight;

        // Context must not be null here. The float is passed unrounded, so the number of decimals
        // shown depends on the format resource.
        switch (unitSystem) {
            case US: {
                formattedWeight = context.getString(
                        com.norlato.api.Resources2.StringResources.norlato_api_imperial_weight_format, this.value);
                break;
            }
            case METRIC: {
                formattedWeight = context.getString(
                        com.norlato.api.Resources2.StringResources.norlato_api_metric_weight_format, this.value);
                break;
            }
            default: {
                formattedWeight = "";
                break;
            }
        }

        return formattedWeight;
    }

    // -----------------------------------------------
    // CONVERSION METHODS
    // -----------------------------------------------

    private static float kgToLbs(float kg) {
        // Neither direction rounds, unlike Height's inches-to-centimetres step; 150 pounds becomes
        // about 68.04 kg and converts back to about 150 within float error.
        return kg * LBS_KG_RATIO;
    }

    private static float lbsToKg(float lbs) {
        return lbs / LBS_KG_RATIO;
    }

    // -----------------------------------------------
    // Static helpers
    // -----------------------------------------------

    public static Weight defaultWeight() {
        // 150 pounds in US units.
        return new Weight(DEFAULT_WEIGHT_LBS, UnitSystem.US);
    }

    public static Weight fromUser(User user) {
        // A null user or a missing weight gives null, not defaultWeight.
        if (user != null && user.getWeight() != null) {
            // always instantiate in server UnitSystem, then convert
            return new Weight(user.getWeight(), UnitSystem.SERVER_UNIT_SYSTEM).convertTo(user.getUnitSystemOrDefault());
        }
        else {
            return null;
        }
    }

    // -----------------------------------------------
    // Overrides
    // -----------------------------------------------

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Weight)) {
            return false;
        }

        // Both sides are converted to server units and compared exactly as floats, so weights in
        // different systems match only if conversion yields the identical float.
        return Float.compare(getServerValue(), ((Weight) o).getServerValue()) == 0;
    }
}

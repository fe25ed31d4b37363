/*
 * Holds a height value with its unit system, where US values are inches and METRIC values are
 * centimetres, and converts between them. User stores height in SERVER_UNIT_SYSTEM, so fromUser
 * builds a US Height and converts it to the user's preferred system. getServerValue and equals
 * convert the other way. format turns the value into feet-and-inches or whole-centimetre text
 * through string resources.
 */
package com.norlato.api.domain.user;

import android.content.Context;

import java.io.Serializable;

/**
 * The {@link Height} class represents the user's height.
 * 
 */
public class Height implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * Inches per centimetre; multiplying by it turns centimetres into inches, and dividing by it
     * does the reverse.
     */
    private static final float CM_INCH_RATIO = 0.393701F;
    public static final int INCHES_IN_FEET = 12;
    public static final int DEFAULT_HEIGHT_CM = 175;
    public static final int DEFAULT_HEIGHT_INCHES = 70;
    /**
     * Input bounds for each system; the constructors and setValue here do not check them.
     */
    public static final int MAX_HEIGHT_CM = 302;
    public static final int MAX_HEIGHT_INCHES = 119;
    public static final int MIN_HEIGHT_CM = 31;
    public static final int MIN_HEIGHT_INCHES = 39;

    // -----------------------------------------------
    // Fields
    // -----------------------------------------------

    private float value;

    /**
     * Fixed at construction, so a change of units needs a new Height from convertTo.
     */
    private final UnitSystem unitSystem;

    // -----------------------------------------------
    // Constructors
    // -----------------------------------------------

    public Height(float value, UnitSystem unitSystem) {
        // A null system falls back to SERVER_UNIT_SYSTEM, so unitSystem is never null after
        // construction.
        if (unitSystem == null) {
            unitSystem = UnitSystem.SERVER_UNIT_SYSTEM;
        }

        this.unitSystem = unitSystem;
        this.value = value;
    }

    /**
     * Copies another height's value and unit; a null argument throws NullPointerException.
     */
    public Height(Height height) {
        this.value = height.value;
        this.unitSystem = height.unitSystem;
    }

    // -----------------------------------------------
    // Getters and Setters
    // -----------------------------------------------

    public float getValue() {
        return value;
    }

    public float getServerValue() {
        // Returns the value in server units, inches; for example a METRIC 178 gives 178 * 0.393701
        // ≈ 70.08.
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

    public Height convertTo(UnitSystem otherSystem) {
        Height convertedHeight;
        // When the systems already match, the method returns this same object, so a later setValue
        // on the result also changes the original.
        if (unitSystem != otherSystem) {
            // There are only two systems, so any target other than METRIC means US, and
            // centimetres are converted to inches.
            if (otherSystem == UnitSystem.METRIC) {
                convertedHeight = new Height(inchesToCm(this.value), UnitSystem.METRIC);
            } else {
                convertedHeight = new Height(cmToInches(this.value), UnitSystem.US);
            }
        } else {
            convertedHeight = this;
        }
        return convertedHeight;
    }

    // -----------------------------------------------
    // Formatting functions
    // -----------------------------------------------

    /**
     * Formats a user's height into a locale specific string.
     * 
     * @param context
     *            - context to access resources
     * @return {@link String}
     */
    public String format(Context context) {
        String formattedHeight;

        // Context must not be null here. US prints the feet and the leftover inches, so 70 gives 5
        // and 10. METRIC prints the value cut to an int, so 177.8 gives 177.
        switch (unitSystem) {
            case US: {
                formattedHeight = context.getString(
                        com.norlato.api.Resources2.StringResources.norlato_api_imperial_height_format, getFeet(this.value), getRemainingInches(this.value));
                break;
            }
            case METRIC: {
                formattedHeight = context.getString(com.norlato.api.Resources2.StringResources.norlato_api_metric_height_format, (int) this.value);
                break;
            }
            default: {
                formattedHeight = "";
                break;
            }
        }

        return formattedHeight;
    }

    // -----------------------------------------------
    // CONVERSION METHODS
    // -----------------------------------------------

    private static float inchesToCm(float inches) {
        // This direction rounds to whole centimetres, while cmToInches keeps the fraction. For
        // example, 70 inches gives 70 / 0.393701 = 177.8, which becomes 178, and 178 cm converts
        // back to about 70.08 inches.
        return Math.round(inches / CM_INCH_RATIO);
    }

    private static float cmToInches(float cm) {
        return cm * CM_INCH_RATIO;
    }

    // -----------------------------------------------
    // FORMATTING METHODS
    // -----------------------------------------------

    public static int getFeet(float inches) {
        // The cast truncates toward zero, so 70.9 inches gives 5 feet.
        return (int) (inches / INCHES_IN_FEET);
    }

    public static int getRemainingInches(float inches) {
        // Drops the fraction before taking the modulo, so 70.9 gives 70 % 12 = 10.
        return ((int) inches) % INCHES_IN_FEET;
    }

    public static int toTotalInches(int feet, int inches) {
        // Reverses getFeet and getRemainingInches for whole values, so 5 feet 10 inches gives 70.
        return feet * INCHES_IN_FEET + inches;
    }

    // -----------------------------------------------
    // Static helpers
    // -----------------------------------------------

    public static Height defaultHeight() {
        // 70 inches in US units, which is 5 feet 10 inches.
        return new Height(DEFAULT_HEIGHT_INCHES, UnitSystem.US);
    }

    public static Height fromUser(User user) {
        // A null user or a missing height gives null, not defaultHeight.
        if (user != null && user.getHeight() != null) {
            // always initialize in server UnitSystem and convert to user UnitSystem
            return new Height(user.getHeight(), UnitSystem.SERVER_UNIT_SYSTEM).convertTo(user.getUnitSystemOrDefault());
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
        if (o == null || !(o instanceof Height)) {
            return false;
        }

        // Both sides are converted to server units and compared exactly as floats, so heights in
        // different systems match only if conversion yields the identical float.
        return Float.compare(getServerValue(), ((Height) o).getServerValue()) == 0;
    }
}

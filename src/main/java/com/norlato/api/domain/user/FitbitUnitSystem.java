/*
 * Maps the app's length or weight units onto a Fitbit unit system whose constants serialize as
 * en_US, en_GB or METRIC.
 */
package com.norlato.api.domain.user;

import com.norlato.api.domain.Length;
import com.google.gson.annotations.SerializedName;

/**
 * {@link FitbitUnitSystem} represents the Fitbit unit system, derived from length or weight units.
 */
public enum FitbitUnitSystem {
    @SerializedName("en_US") EN_US,
    @SerializedName("en_GB") EN_GB,
    @SerializedName("METRIC") DEFAULT;

    /**
     * Only FEET yields EN_US; every other value, null included, yields DEFAULT.
     */
    public static FitbitUnitSystem fromLengthUnits(Length.LengthUnits lengthUnits) {
        return Length.LengthUnits.FEET == lengthUnits ? EN_US : DEFAULT;
    }

    public static FitbitUnitSystem fromWeightUnits(com.norlato.api.Weight.WeightUnits weightUnits) {
        // LBS gives EN_US, STONE gives EN_GB, and anything else, null included, gives DEFAULT.
        return com.norlato.api.Weight.WeightUnits.LBS == weightUnits ? EN_US : com.norlato.api.Weight.WeightUnits.STONE == weightUnits ? EN_GB : DEFAULT;
    }
}

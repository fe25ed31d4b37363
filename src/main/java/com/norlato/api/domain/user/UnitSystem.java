package com.norlato.api.domain.user;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * {@link UnitSystem} represents the user's preferred unit system, i.e. measurement system.
 * 
 */
public enum UnitSystem {
    @SerializedName("us") US(com.norlato.api.Resources2.StringResources.norlato_api_imperial),
    @SerializedName("metric") METRIC(com.norlato.api.Resources2.StringResources.norlato_api_metric);

    /**
     * Height and Weight values from the server are in this system, which means inches and pounds.
     */
    public static final UnitSystem SERVER_UNIT_SYSTEM = UnitSystem.US;

    /**
     * Country codes that default to US units. Every other country defaults to METRIC.
     */
    private static final Set<String> IMPERIAL_SYSTEM_COUNTRIES;
    static {
        Set<String> set = new HashSet<String>(3);
        set.add("US");
        set.add("LR");
        set.add("MM");

        IMPERIAL_SYSTEM_COUNTRIES = set;
    }

    private final int visibleName;

    private UnitSystem(int visibleName) {
        this.visibleName = visibleName;
    }

    /**
     * Gets the display names for this set of {@link UnitSystem} options.
     * 
     * @param context
     *            - context to access resources
     * @return Array of String
     */
    public static String[] getDisplayNames(Context context) {
        // The array follows values() order. With a null context every entry stays null.
        String[] visibleNames = new String[values().length];

        if (context != null) {
            for (int i = 0; i < values().length; i++) {
                visibleNames[i] = context.getString(values()[i].visibleName);
            }
        }

        return visibleNames;
    }

    /**
     * Detects and returns a UnitSystem based on the user locale settings.
     * 
     * @return {@link UnitSystem}
     */
    public static UnitSystem detectDefault() {
        Locale locale = Locale.getDefault();

        String country = locale.getCountry();
        // Upper-casing with a fixed locale keeps the lookup independent of the device language. A
        // locale with no region gives an empty country, which is not in the set, so it yields
        // METRIC.
        if (country != null && !IMPERIAL_SYSTEM_COUNTRIES.contains(country.toUpperCase(Locale.US))) {
            return METRIC;
        } else {
            return US;
        }
    }
}

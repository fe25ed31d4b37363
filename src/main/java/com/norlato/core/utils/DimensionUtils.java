/*
 * Converts dp and sp to pixels through TypedValue.applyDimension, and pixels back to sp by
 * dividing by the scaled density.
 */
package com.norlato.core.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Converts between pixels and density-independent units, using the display metrics of the
 * system resources.
 */
public final class DimensionUtils
{
    /**
     * Private constructor to prevent creation of an instance.
     */
    private DimensionUtils()
    {
    }

    /**
     * @param dp a length in dp.
     *
     * @return the length in pixels.
     */
    public static float dpToPx( float dp )
    {
        // Multiplies by density: 10 dp at density 2 is 20 px.
        return TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dp, getDisplayMetrics() );
    }

    /**
     * @param sp a text size in sp.
     *
     * @return the size in pixels.
     */
    public static float spToPx( float sp )
    {
        return TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, sp, getDisplayMetrics() );
    }

    /**
     * @param px a text size in pixels.
     *
     * @return the size in sp.
     */
    public static float pxToSp( float px )
    {
        // The inverse of spToPx. scaledDensity includes the user's font scale, so at density 2 and
        // font scale 1.5, 30 px is 10 sp.
        return px / getDisplayMetrics().scaledDensity;
    }

    private static DisplayMetrics getDisplayMetrics()
    {
        // System resources need no context. They reflect the default display, not any
        // configuration an app context overrides.
        return Resources.getSystem().getDisplayMetrics();
    }
}

/*
 * Manipulates packed ARGB colors. It replaces the alpha byte by bit masking, and it lightens a
 * color toward white channel by channel by a per-shade ratio from MaterialColor, keeping the
 * alpha.
 */
package com.norlato.core.utils;

import android.graphics.Color;

/**
 * Color arithmetic on ARGB ints.
 */
public final class ColorUtils
{
    /**
     * Lighter shades of a Material base (500) color, each given by how far the color is mixed
     * toward white.
     */
    public enum MaterialColor
    {
        COLOR_200( 0.5f ),
        COLOR_300( 0.3f );

        /**
         * This is the share of the distance to 255 that each channel moves: 0 keeps the color and
         * 1 would give white.
         */
        private final float whiteRatio;

        MaterialColor( float whiteRatio )
        {
            this.whiteRatio = whiteRatio;
        }
    }

    /**
     * Private constructor to prevent creation of an instance.
     */
    private ColorUtils()
    {
    }

    /**
     * @param color an ARGB color.
     * @param alpha the new alpha, 0 (transparent) to 255 (opaque).
     *
     * @return the color with its alpha replaced.
     */
    public static int withAlpha( int color, int alpha )
    {
        // Keeps the low 24 RGB bits and puts the alpha in the top byte. The alpha is masked to 8
        // bits first, so 256 becomes 0. Example: 0xFF336699 with alpha 128 gives 0x80336699.
        return ( color & 0x00ffffff ) | ( ( alpha & 0xff ) << 24 );
    }

    /**
     * @param color a base color.
     * @param shade the shade to derive.
     *
     * @return the color mixed toward white by the shade's ratio; alpha is kept.
     */
    public static int applyShade( int color, MaterialColor shade )
    {
        float ratio = shade.whiteRatio;
        // Each channel moves toward 255 by the ratio and is rounded. Red 200 with COLOR_200 (0.5)
        // becomes round(200 + 55 × 0.5) = 228. Results stay within 0-255 for ratios from 0 to 1.
        int red = Math.round( Color.red( color ) + ( 255 - Color.red( color ) ) * ratio );
        int green = Math.round( Color.green( color ) + ( 255 - Color.green( color ) ) * ratio );
        int blue = Math.round( Color.blue( color ) + ( 255 - Color.blue( color ) ) * ratio );
        return Color.argb( Color.alpha( color ), red, green, blue );
    }
}

/*
 * An immutable pair of integer width and height, with value equality, a "WxH" text form such as
 * "640x480", and a hash consistent with equals.
 */
package com.norlato.core.ui;

import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public final class Size {

    private final int width;
    private final int height;


    public Size(int width, int height) {
        super();

        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }


    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o != null) {
            if (this == o) {
                result = true;
            } else if (o instanceof Size) {
                Size that = (Size) o;
                result = (width == that.width) && (height == that.height);
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%sx%s", width, height);
    }

    /**
     * For example, 1x2 hashes to 65536 ^ 2 = 65538, while 2x1 hashes to 131072 ^ 1 = 131073.
     */
    @Override
    public int hashCode() {
        // Rotate width by 16 bits and mix in height
        return height ^ (width << 16 | width >>> 16);
    }
}

/*
 * Maps one move category from JSON and turns its two optional Color objects into ARGB ints for
 * views, so the color getters never return null.
 */
package com.norlato.api.domain;

import com.google.gson.annotations.SerializedName;

/**
 * A move category (for example strength or cardio) with the colors the session player uses for
 * it. Color getters return 0 (transparent) when the color is missing.
 */
public final class Category {

    private String id;

    private String title;

    /**
     * Filled through the Color type adapter. An absent key or a JSON null leaves it null, which
     * getColor then reports as 0.
     */
    private Color color;

    @SerializedName("background_color")
    private Color backgroundColor;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getColor() {
        return color != null ? color.getColorInt() : 0;
    }

    public int getBackgroundColor() {
        return backgroundColor != null ? backgroundColor.getColorInt() : 0;
    }
}

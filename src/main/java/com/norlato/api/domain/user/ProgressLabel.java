/*
 * Parsed label; percent is a boxed Float, so it stays null when the JSON omits it.
 */
package com.norlato.api.domain.user;

import com.norlato.api.domain.Color;

public final class ProgressLabel {
    private String text;
    private Color color;
    private Float percent;

    public Float getPercent() {
        return percent;
    }
}

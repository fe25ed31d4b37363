/*
 * Maps animation progress to a springy value: an exponentially decaying mix of a cosine and a
 * weighted sine is subtracted from the end value 1, so the curve crosses 1 and settles on it.
 */
package com.norlato.pt.ui.utils;

import android.view.animation.Interpolator;

/**
 * Interpolator that overshoots the end value and settles on it like a damped spring.
 */
public class SpringInterpolator implements Interpolator {

    /** Weight of the sine part of the swing; a larger value makes the first overshoot larger. */
    private final float amplitude;

    /** How many times the value swings around the end value during the animation. */
    private final float frequency;

    /** How quickly the swings die out. */
    private final float damping;

    public SpringInterpolator(float amplitude, float frequency, float damping) {
        this.amplitude = amplitude;
        this.frequency = frequency;
        this.damping = damping;
    }

    @Override
    public float getInterpolation(float input) {
        // Starts at 0 and ends at (almost exactly) 1; the oscillation term is scaled by the
        // amplitude and decays exponentially with time.
        double decay = Math.exp(-damping * input);
        // At input 0 decay is 1 and swing is cos 0 = 1, so the result is exactly 0. At input 1
        // with frequency 2 the cosine is 1 and the sine 0, so damping 10 gives 1 - e^-10, about
        // 0.99995; a non-integer frequency leaves a larger gap.
        double swing = Math.cos(frequency * 2 * Math.PI * input) + amplitude * Math.sin(frequency * 2 * Math.PI * input);
        return (float) (1 - decay * swing);
    }
}

/*
 * Exposes R.styleable.OnboardingProgressBar as a static field of a lowercase-named holder class
 * whose private constructor blocks instantiation.
 */
package com.norlato.pt.resources;

import com.norlato.pt.R;

/**
 * Styleable attribute arrays of the onboarding views; aliases of the arrays in the generated
 * {@link R}.
 */
public final class styleable {

    private styleable() {
    }

    /** pt.ui.common.OnboardingProgressBar */
    public static final int[] OnboardingProgressBar = R.styleable.OnboardingProgressBar;
}

/*
 * Exposes R.styleable.NorlaToVideoView through the nested Styleable class; private constructors
 * keep both classes from being instantiated.
 */
package com.norlato.pt;

/**
 * Resource ids of the app, grouped like the generated {@link R}. Every field is an alias of the
 * matching id there.
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class Styleable {

        /** pt.ui.common.NorlaToVideoView */
        public static final int[] NorlaToVideoView = R.styleable.NorlaToVideoView;

        private Styleable() {
        }
    }
}

/*
 * Gives other code grouped names for this module's resource ids by copying each value from the
 * generated R class into nested holder classes, one per resource type. Nothing here computes a
 * value. A renamed or deleted resource shows up as a compile error in this file, which keeps the
 * two in step. Every class has a private constructor and only static fields, so each is used as a
 * namespace and never instantiated.
 */
package com.norlato.core;

/**
 * Resource ids of the core module, named after the kind of resource they point to. Every field is
 * an alias of the matching id in the generated {@link R} of this package.
 */
public final class CoreResources
{
    /**
     * Private so the holder cannot be created, and every nested class repeats the same guard.
     */
    private CoreResources()
    {
    }

    /**
     * Ids of attributes, which resolve through the current theme rather than naming a fixed value.
     */
    public static final class AttrRes
    {
        public static final int fab_button = R.attr.fab_button;
        public static final int fab_progress = R.attr.fab_progress;
        public static final int fab_progressBackground = R.attr.fab_progressBackground;
        public static final int negativeButtonTextAppearance = R.attr.negativeButtonTextAppearance;
        public static final int overlayStyle = R.attr.overlayStyle;
        public static final int positiveButtonTextAppearance = R.attr.positiveButtonTextAppearance;

        private AttrRes()
        {
        }
    }

    /**
     * These are color resource ids, not color values. Resolve them through Resources or
     * ContextCompat to get an ARGB int.
     */
    public static final class ColorRes
    {
        public static final int fab = R.color.fab;
        public static final int fab_button = R.color.fab_button;
        public static final int fab_progress = R.color.fab_progress;
        public static final int fab_progressBackground = R.color.fab_progressBackground;

        private ColorRes()
        {
        }
    }

    /**
     * Dimension ids, which Resources resolves to sizes in pixels for the current screen.
     */
    public static final class DimenRes
    {
        public static final int fs_core_fab_padding = R.dimen.fs_core_fab_padding;
        public static final int fs_core_fab_size = R.dimen.fs_core_fab_size;

        private DimenRes()
        {
        }
    }

    /**
     * Drawable id, loaded through Resources or ContextCompat.getDrawable, or set directly as an
     * image resource.
     */
    public static final class DrawableRes
    {
        public static final int fs_core_fab_play = R.drawable.fs_core_fab_play;

        private DrawableRes()
        {
        }
    }

    /**
     * View ids for findViewById on an inflated layout.
     */
    public static final class IdRes
    {
        public static final int dialog_image = R.id.dialog_image;
        public static final int dialog_message_field = R.id.dialog_message_field;
        public static final int fs_core_fab = R.id.fs_core_fab;
        public static final int fs_core_fab_ring = R.id.fs_core_fab_ring;

        private IdRes()
        {
        }
    }

    public static final class IntegerRes
    {
        /**
         * Id of an integer resource, so the number itself comes from Resources.getInteger. This
         * field does not hold the duration.
         */
        public static final int animation_duration = R.integer.animation_duration;

        private IntegerRes()
        {
        }
    }

    /**
     * Layout ids to pass to LayoutInflater.inflate.
     */
    public static final class LayoutRes
    {
        public static final int fs_core_floating_action_button = R.layout.fs_core_floating_action_button;
        public static final int fs_core_image_dialog = R.layout.fs_core_image_dialog;

        private LayoutRes()
        {
        }
    }

    /**
     * String ids that getString on a Context or Resources turns into text for the current locale.
     */
    public static final class StringRes
    {
        public static final int cancel = R.string.cancel;
        public static final int language_english = R.string.language_english;
        public static final int language_french = R.string.language_french;
        public static final int language_german = R.string.language_german;
        public static final int language_portuguese = R.string.language_portuguese;
        public static final int language_spanish = R.string.language_spanish;
        public static final int ok = R.string.ok;
        public static final int please_wait = R.string.please_wait;

        private StringRes()
        {
        }
    }

    public static final class Styleable
    {
        /**
         * This is the same int[] object as in R, not a copy, and it is what obtainStyledAttributes
         * takes. The Java name differs from the R name, so trace it through
         * R.styleable.FsCoreFloatingActionButton.
         */
        public static final int[] FloatingActionButton = R.styleable.FsCoreFloatingActionButton;
        /**
         * Each index is a position in the FloatingActionButton array, used with TypedArray getters
         * such as getColor(index, fallback). These indices are only valid for a TypedArray
         * obtained from that array.
         */
        public static final int FloatingActionButton_android_indeterminate = R.styleable.FsCoreFloatingActionButton_android_indeterminate;
        public static final int FloatingActionButton_android_progress = R.styleable.FsCoreFloatingActionButton_android_progress;
        public static final int FloatingActionButton_fab_color = R.styleable.FsCoreFloatingActionButton_fab_color;
        public static final int FloatingActionButton_fab_icon = R.styleable.FsCoreFloatingActionButton_fab_icon;
        public static final int FloatingActionButton_fab_progressWidthRatio = R.styleable.FsCoreFloatingActionButton_fab_progressWidthRatio;
        public static final int FloatingActionButton_fab_rippleColor = R.styleable.FsCoreFloatingActionButton_fab_rippleColor;

        /**
         * A second styleable array with its own indices. Use the IntroOverlay_ constants only with
         * a TypedArray obtained from this array.
         */
        public static final int[] IntroOverlay = R.styleable.IntroOverlay;
        public static final int IntroOverlay_cancelable = R.styleable.IntroOverlay_cancelable;
        public static final int IntroOverlay_descriptionTextColor = R.styleable.IntroOverlay_descriptionTextColor;
        public static final int IntroOverlay_descriptionTextSize = R.styleable.IntroOverlay_descriptionTextSize;
        public static final int IntroOverlay_drawShadow = R.styleable.IntroOverlay_drawShadow;
        public static final int IntroOverlay_outerCircleColor = R.styleable.IntroOverlay_outerCircleColor;
        public static final int IntroOverlay_shouldRequestFocus = R.styleable.IntroOverlay_shouldRequestFocus;
        public static final int IntroOverlay_shouldTintIcon = R.styleable.IntroOverlay_shouldTintIcon;
        public static final int IntroOverlay_targetCircleColor = R.styleable.IntroOverlay_targetCircleColor;
        public static final int IntroOverlay_tintColor = R.styleable.IntroOverlay_tintColor;
        public static final int IntroOverlay_titleTextColor = R.styleable.IntroOverlay_titleTextColor;
        public static final int IntroOverlay_titleTextSize = R.styleable.IntroOverlay_titleTextSize;
        public static final int IntroOverlay_transparentTarget = R.styleable.IntroOverlay_transparentTarget;

        private Styleable()
        {
        }
    }
}

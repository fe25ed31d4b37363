/*
 * Gathers static aliases of R.styleable arrays for the app's custom views, split across the top
 * level and two nested holder classes, none of which can be instantiated. Some field names differ
 * from the R names they alias, such as Toolbar for NorlaToToolbar and NotificationSettingViewStyle
 * for NotificationSettingView.
 */
package com.norlato.pt;

/**
 * Styleable attribute arrays of the app's custom views. Every field is an alias of the matching
 * array in the generated {@link R}; the views read the values by their index in these arrays.
 */
public final class AppStyleables {

    private AppStyleables() {
    }

    /** pt.ui.common.video.NorlaToVideoView */
    public static final int[] NorlaToVideoView = R.styleable.NorlaToVideoViewV2;

    /**
     * Holds the arrays of ten views. Each field refers to the same array object as its R
     * counterpart, not a copy, so the indexes line up exactly.
     */
    public static final class NotificationSettingViewAttrs {

        /** pt.ui.common.DecimalEditText */
        public static final int[] DecimalEditText = R.styleable.DecimalEditText;

        /** pt.ui.common.ErrorView */
        public static final int[] ErrorView = R.styleable.ErrorView;

        /** pt.ui.session.player.FeedbackHardnessView */
        public static final int[] FeedbackHardnessView = R.styleable.FeedbackHardnessView;

        /** pt.ui.settings.notifications.NotificationSettingView */
        public static final int[] NotificationSettingViewStyle = R.styleable.NotificationSettingView;

        /** pt.ui.session.player.annotation.PauseAnnotation */
        public static final int[] PauseAnnotation = R.styleable.PauseAnnotation;

        /** pt.ui.session.player.annotation.ProgressAnnotation */
        public static final int[] ProgressAnnotation = R.styleable.ProgressAnnotation;

        /** pt.ui.common.RoundBar */
        public static final int[] RoundBar = R.styleable.RoundBar;

        /** pt.ui.session.SessionInfoView */
        public static final int[] SessionInfoView = R.styleable.SessionInfoView;

        /** pt.ui.session.player.annotation.SubtitlesAnnotation */
        public static final int[] SubtitlesAnnotation = R.styleable.SubtitlesAnnotation;

        /** utils.ui.Toolbar */
        public static final int[] Toolbar = R.styleable.NorlaToToolbar;

        private NotificationSettingViewAttrs() {
        }
    }

    public static final class Styleable {

        /** pt.ui.utils.login.EmailLoginView */
        public static final int[] EmailLoginView = R.styleable.EmailLoginView;

        private Styleable() {
        }
    }
}

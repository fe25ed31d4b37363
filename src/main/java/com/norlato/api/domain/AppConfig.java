/*
 * Models the remote configuration as plain fields that a JSON mapper fills by their SerializedName
 * keys; the classes have no setters and only expose getters. The top level splits into
 * NorlaToConfig and DataPermissions. NorlaToConfig holds urls, texts, sessions and boolean flags.
 * DataPermissions holds account data rights and the highlighted room. Two getters take a Context
 * and fall back to bundled strings when the configured text is empty; every other getter returns
 * its field as it is.
 */
package com.norlato.api.domain;

import android.content.Context;
import android.text.TextUtils;

import com.norlato.api.Resources2;
import com.norlato.api.domain.auth.AuthService;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.video.StreamUrls;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Remote app configuration from the config endpoint: feature flags, urls and texts (NorlaToConfig)
 * and what the user may do with their data (DataPermissions). Flags missing from the JSON read as
 * false, other missing values as null.
 */
public final class AppConfig {

    /**
     * Null when the config has no norlato_config key, so callers check it before reading any flag.
     */
    @SerializedName("norlato_config")
    private NorlaToConfig norlaToConfig;

    /**
     * Likewise null when data_permissions is missing.
     */
    @SerializedName("data_permissions")
    private DataPermissions dataPermissions;

    public NorlaToConfig getNorlaToConfig() {
        return norlaToConfig;
    }

    public DataPermissions getDataPermissions() {
        return dataPermissions;
    }

    /**
     * Boolean fields here are primitives, so a missing key leaves false; String, List, Double,
     * Session and enum fields stay null instead.
     */
    public static final class NorlaToConfig {

        /**
         * The three urls are returned as sent, without any check of their form.
         */
        @SerializedName("privacy_policy_url")
        private String privacyPolicyUrl;

        @SerializedName("terms_of_use_url")
        private String termsOfUseUrl;

        @SerializedName("support_url")
        private String supportUrl;

        /**
         * Login services offered besides email and Facebook.
         */
        private List<AuthService> services;

        /**
         * The fit test session.
         */
        private Session session;

        /**
         * A second full Session besides session, parsed the same way and returned unchanged by
         * getAssessmentSession.
         */
        @SerializedName("assessment_session")
        private Session assessmentSession;

        /**
         * The video is wrapped in SelectTrainerVideo, so reading it takes two null checks: this
         * field and its video.
         */
        @SerializedName("select_trainer_video")
        private SelectTrainerVideo selectTrainerVideo;

        @SerializedName("choose_program_image_url")
        private String chooseProgramImageUrl;

        /**
         * The image url has no fallback and may be null, unlike the title and subtitle below,
         * whose getters substitute bundled strings.
         */
        @SerializedName("session_limit_image_url")
        private String sessionLimitImageUrl;

        @SerializedName("session_limit_title")
        private String sessionLimitTitle;

        @SerializedName("session_limit_subtitle")
        private String sessionLimitSubtitle;

        @SerializedName("action_button_tooltip")
        private String actionButtonTooltip;

        /**
         * Null, not an empty list, when the key is missing.
         */
        @SerializedName("feedback_subjects")
        private List<String> feedbackSubjects;

        /**
         * Music volume from 0 to 1.
         */
        @SerializedName("default_music_volume")
        private Double defaultMusicVolume;

        /**
         * Read through the lowercase names declared on Level; a missing key leaves null, and under
         * Gson an unrecognized name also reads as null.
         */
        @SerializedName("logging_level")
        private Logging.Level loggingLevel;

        /**
         * From here on every flag is a primitive boolean: a missing key leaves it false, so each
         * feature is off unless the config turns it on.
         */
        @SerializedName("blog_enabled")
        private boolean blogEnabled;

        @SerializedName("did_you_know_enabled")
        private boolean didYouKnowEnabled;

        @SerializedName("feed_fm_enabled")
        private boolean feedFmEnabled;

        @SerializedName("music_enabled")
        private boolean musicEnabled;

        @SerializedName("radio_enabled")
        private boolean radioEnabled;

        @SerializedName("premium_music_enabled")
        private boolean premiumMusicEnabled;

        @SerializedName("free_for_all")
        private boolean freeForAll;

        @SerializedName("leave_button_enabled")
        private boolean leaveButtonEnabled;

        @SerializedName("auto_skip_available")
        private boolean autoSkipAvailable;

        /**
         * The three rep-tick flags are independent values; nothing here ties them together, so
         * rep_ticks_default may be true while rep_ticks_available is false.
         */
        @SerializedName("rep_ticks_available")
        private boolean repTicksAvailable;

        @SerializedName("rep_ticks_default")
        private boolean repTicksDefault;

        @SerializedName("rep_ticks_overridable")
        private boolean repTicksOverridable;

        @SerializedName("combined_auth_enabled")
        private boolean combinedAuthEnabled;

        /**
         * The two settings-checkup flags are likewise read separately, with no rule linking
         * required to enabled.
         */
        @SerializedName("settings_checkup_enabled")
        private boolean settingsCheckupEnabled;

        @SerializedName("settings_checkup_required")
        private boolean settingsCheckupRequired;

        public String getPrivacyPolicyUrl() {
            return privacyPolicyUrl;
        }

        public String getTermsOfUseUrl() {
            return termsOfUseUrl;
        }

        public String getSupportUrl() {
            return supportUrl;
        }

        /**
         * Returns the parsed list itself, not a copy, and null when the key is missing.
         */
        public List<AuthService> getServices() {
            return services;
        }

        public Session getSession() {
            return session;
        }

        public Session getAssessmentSession() {
            return assessmentSession;
        }

        public SelectTrainerVideo getSelectTrainerVideo() {
            return selectTrainerVideo;
        }

        public String getChooseProgramImageUrl() {
            return chooseProgramImageUrl;
        }

        public String getSessionLimitImageUrl() {
            return sessionLimitImageUrl;
        }

        /**
         * The configured title, or the bundled one when the config has none.
         */
        public String getSessionLimitTitle(Context context) {
            // For a session_limit_title of "Go premium" that text is returned; for null or "" the
            // bundled string is loaded through the given Context, so that case needs a valid
            // Context.
            return !TextUtils.isEmpty(sessionLimitTitle) ? sessionLimitTitle
                    : context.getString(Resources2.StringResources.norlato_api_free_session_limit_card_title);
        }

        /**
         * The configured subtitle, or the bundled one when the config has none.
         */
        public String getSessionLimitSubtitle(Context context) {
            // Same rule as the title: only a null or empty configured subtitle falls back to the
            // bundled string.
            return !TextUtils.isEmpty(sessionLimitSubtitle) ? sessionLimitSubtitle
                    : context.getString(Resources2.StringResources.norlato_api_free_session_limit_card_subtitle);
        }

        public String getActionButtonTooltip() {
            return actionButtonTooltip;
        }

        public List<String> getFeedbackSubjects() {
            return feedbackSubjects;
        }

        /**
         * Boxed, so a missing value is null rather than 0 and callers pick their own default.
         */
        public Double getDefaultMusicVolume() {
            return defaultMusicVolume;
        }

        public Logging.Level getLoggingLevel() {
            return loggingLevel;
        }

        public boolean isBlogEnabled() {
            return blogEnabled;
        }

        public boolean isDidYouKnowEnabled() {
            return didYouKnowEnabled;
        }

        public boolean isFeedFmEnabled() {
            return feedFmEnabled;
        }

        public boolean isMusicEnabled() {
            return musicEnabled;
        }

        public boolean isRadioEnabled() {
            return radioEnabled;
        }

        public boolean isPremiumMusicEnabled() {
            return premiumMusicEnabled;
        }

        public boolean isFreeForAll() {
            return freeForAll;
        }

        public boolean isLeaveButtonEnabled() {
            return leaveButtonEnabled;
        }

        public boolean isAutoSkipAvailable() {
            return autoSkipAvailable;
        }

        public boolean isRepTicksAvailable() {
            return repTicksAvailable;
        }

        public boolean isRepTicksDefault() {
            return repTicksDefault;
        }

        public boolean isRepTicksOverridable() {
            return repTicksOverridable;
        }

        public boolean isCombinedAuthEnabled() {
            return combinedAuthEnabled;
        }

        public boolean isSettingsCheckupEnabled() {
            return settingsCheckupEnabled;
        }

        public boolean isSettingsCheckupRequired() {
            return settingsCheckupRequired;
        }

        /**
         * Remote logging settings.
         */
        public static final class Logging {

            /**
             * Lowest level of messages sent to the remote log; DONT_LOG sends none.
             */
            public enum Level {
                /**
                 * Declared from least to most severe, with DONT_LOG last; the JSON carries the
                 * lowercase names.
                 */
                @SerializedName("debug") DEBUG,
                @SerializedName("info") INFO,
                @SerializedName("warning") WARNING,
                @SerializedName("error") ERROR,
                @SerializedName("dont_log") DONT_LOG
            }
        }
    }

    /**
     * The intro video shown on the trainer selection screen.
     */
    public static final class SelectTrainerVideo {

        /**
         * Null when the JSON has no video key.
         */
        private StreamUrls video;

        public StreamUrls getVideo() {
            return video;
        }
    }

    /**
     * Account data rights: both flags read false when missing, and callOutConfig reads null.
     */
    public static final class DataPermissions {

        @SerializedName("data_export_enabled")
        private boolean dataExportEnabled;

        @SerializedName("account_deletion_enabled")
        private boolean accountDeletionEnabled;

        /**
         * Kept under DataPermissions rather than NorlaToConfig, so it is reached through
         * getDataPermissions().
         */
        @SerializedName("call_out_config")
        private CallOutConfig callOutConfig;

        public boolean isDataExportEnabled() {
            return dataExportEnabled;
        }

        public boolean isAccountDeletionEnabled() {
            return accountDeletionEnabled;
        }

        public CallOutConfig getCallOutConfig() {
            return callOutConfig;
        }
    }

    /**
     * The highlighted room at the top of the workouts screen.
     */
    public static final class CallOutConfig {

        /**
         * room_id, image_url and button_text are passed through unchanged; nothing here checks
         * that the room exists.
         */
        @SerializedName("room_id")
        private String roomId;

        @SerializedName("image_url")
        private String imageUrl;

        @SerializedName("button_text")
        private String buttonText;

        /**
         * No SerializedName is needed here because the JSON key equals the field name.
         */
        private String details;

        public String getRoomId() {
            return roomId;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getButtonText() {
            return buttonText;
        }

        public String getDetails() {
            return details;
        }
    }
}

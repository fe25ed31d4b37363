/*
 * Stores per-user settings in a SharedPreferences file keyed by the logged-in user's id, so each
 * user's values stay apart. Every getter and setter resolves that file again through
 * getPreferences. With no user, or a user without an id, reads return each method's own fallback
 * and writes are silently dropped. A few getters combine stored values with the config from
 * AppConfigManager. Several setters read the old value first and send a local broadcast only when
 * the value really changes. Whole objects are kept as Gson JSON strings.
 */
package com.norlato.state;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norlato.api.domain.AppConfig;
import com.norlato.api.domain.playlists.PlaylistSource;
import com.norlato.api.domain.user.FitnessPreferences;
import com.norlato.api.domain.user.Trainer;
import com.norlato.api.domain.user.User;
import com.norlato.core.CoreApplication;
import com.norlato.core.broadcast.BroadcastHelper;
import com.norlato.core.utils.DateUtils;
import com.norlato.music.MusicSource;
import com.google.gson.Gson;

import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps track of saved state for the current user such as user preferences.
 * All values stored in this section are valid only for currently logged user and are automatically tied to that user.
 * Users name space contains stored values after their first login to the app.
 */
final public class UserSavedState {

    /**
     * Saved by name() under "settings.subtitle_state". Keeping who made the choice separate from
     * on/off lets isSubtitlesSetByUser tell an explicit choice from an implicit one, while
     * isSubtitlesOn reads only the on/off half.
     */
    private enum SubtitlesPreferenceState {
        /** Subtitles were turned on by user explicitly */
        TURNED_ON_BY_USER,
        /** Subtitles were turned off by user explicitly */
        TURNED_OFF_BY_USER,
        /** Subtitles were turned on implicitly */
        TURNED_ON,
        /** Subtitles were turned off implicitly */
        TURNED_OFF
    }

    /**
     * Looks the user up again on every call, so after a login or logout the next call reads the
     * new user's file. For example, user id "42" maps to the file "user-settings.42".
     */
    private static SharedPreferences getPreferences() {
        SharedPreferences prefs = null;
        User user = ApplicationState.getInstance().getUser();
        if (user != null) {
            String userId = user.getId();
            if (userId != null) {
                String preferenceName = "user-settings." + userId;
                prefs = CoreApplication.getInstance()
                    .getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
            }
        }
        // Null here means no user or no user id; every caller checks for it before reading.
        return prefs;
    }

    /**
     * The lint suppression is needed because the editor is returned uncommitted; each caller must
     * finish it with apply() or commit(). Each call creates a new editor, so every setter's write
     * is separate.
     */
    @SuppressLint("CommitPrefEdits")
    private static SharedPreferences.Editor getEditor() {
        SharedPreferences prefs = getPreferences();
        return prefs != null ? prefs.edit() : null;
    }

    /**
     * Sets a flag indicating that RateThisAppDialog was shown
     * @param value True if it was shown, false otherwise
     */
    public static void setRateDialogWasShown(boolean value) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putBoolean("ui.was_rate_dialog_was_shown", value).apply();
        }
    }

    /**
     * Gets a value indicating if RateThisAppDialog was shown before
     * @return  True if it was shown, false otherwise
     */
    public static boolean isRateDialogWasShown() {
        SharedPreferences prefs = getPreferences();
        // False both when the key was never set and when no user is logged in.
        return prefs != null && prefs.getBoolean("ui.was_rate_dialog_was_shown", false);
    }

    /**
     * Sets a flag indicating that it is on/off text tips state
     * @param value true if it is on, false otherwise
     */
    public static void setTextTipsEnabled(boolean value) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putBoolean("settings.text_tips", value).apply();
        }
    }

    /**
     * Gets a value indicating on/off text tips state
     * @return true if it is on, false otherwise
     */
    public static boolean isTextTipsEnabled() {
        SharedPreferences prefs = getPreferences();
        // Unlike most flags here, this defaults to true, both for an unset key and with no user.
        return prefs == null || prefs.getBoolean("settings.text_tips", true);
    }

    /**
     * Sets a flag indicating that it is on/off rep ticks state
     * @param value true if it is on, false otherwise
     */
    public static void setRepTicksEnabled(boolean value) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putBoolean("settings.rep_ticks", value).apply();
        }
    }

    /**
     * Gets a value indicating on/off rep ticks state
     * @return true if it is on, false otherwise
     */
    public static boolean isRepTicksEnabled() {
        // The starting value is false, used only when there is neither config nor user. Calling
        // getConfig may also start a config refresh in the background.
        boolean value = false;
        AppConfig.NorlaToConfig config = AppConfigManager.getInstance().getConfig();
        SharedPreferences prefs = getPreferences();
        // With config loaded, the config default wins unless the config marks it overridable. For
        // example, if the default is true and it is not overridable, a stored false is ignored and
        // true is returned. If it is overridable, the stored value is used, falling back to the
        // config default.
        if (config != null) {
            value = config.isRepTicksDefault();
            if (config.isRepTicksOverridable() && prefs != null) {
                value = prefs.getBoolean("settings.rep_ticks", value);
            }
        } else {
            // Config is not loaded yet, so only the stored value counts, with false as the
            // fallback.
            if (prefs != null) {
                // By default, disabled
                value = prefs.getBoolean("settings.rep_ticks", false);
            }
        }
        return value;
    }

    /**
     * Folds two booleans into one of four states. For example, enabled=false and byUser=true store
     * TURNED_OFF_BY_USER. Nothing is written with no user.
     */
    public static void setSubtitleState(boolean enabled, boolean byUser) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            SubtitlesPreferenceState state;
            if (enabled) {
                state = byUser ?
                    SubtitlesPreferenceState.TURNED_ON_BY_USER : SubtitlesPreferenceState.TURNED_ON;
            } else {
                state = byUser ?
                    SubtitlesPreferenceState.TURNED_OFF_BY_USER : SubtitlesPreferenceState.TURNED_OFF;
            }
            editor.putString("settings.subtitle_state", state.name()).apply();
        }
    }

    /**
     * Gets the status of subtitles option
     * @return Subtitles state
     */
    private static SubtitlesPreferenceState getSubtitleState() {
        SharedPreferences prefs = getPreferences();
        // Falls back to TURNED_OFF with no user or an unset key. valueOf throws
        // IllegalArgumentException for a stored string that is not a constant name, so renaming
        // constants changes how values already saved are read.
        return prefs == null ? SubtitlesPreferenceState.TURNED_OFF :
            SubtitlesPreferenceState.valueOf(prefs.getString(
                "settings.subtitle_state", SubtitlesPreferenceState.TURNED_OFF.name()));
    }

    /**
     * Checks if the subtitles turned on/off by user explicitly
     */
    public static boolean isSubtitlesSetByUser() {
        SubtitlesPreferenceState state = getSubtitleState();
        return state == SubtitlesPreferenceState.TURNED_ON_BY_USER ||
            state == SubtitlesPreferenceState.TURNED_OFF_BY_USER;
    }

    /**
     * Checks if the subtitles are on
     */
    public static boolean isSubtitlesOn() {
        SubtitlesPreferenceState state = getSubtitleState();
        return state == SubtitlesPreferenceState.TURNED_ON_BY_USER ||
            state == SubtitlesPreferenceState.TURNED_ON;
    }

    /**
     * Defaults to true for an unset key and with no user.
     */
    public static boolean isFeedbackEnabled() {
        SharedPreferences prefs = getPreferences();
        // Default: true.
        return prefs == null || prefs.getBoolean("settings.feedback", true);
    }

    public static void setFeedbackEnabled(boolean value) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putBoolean("settings.feedback", value).apply();
        }
    }

    public static void setDownloadPermission(boolean value) {
        // The old value is read before writing so the broadcast fires only on a real change. With
        // no user nothing is written and nothing is broadcast.
        boolean previous = isDownloadPermission();

        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putBoolean("settings.download.permission", value).apply();
            if (previous != value) {
                BroadcastHelper.sendLocalBroadcast(
                        new Intent("ApplicationState.ACTION_CONFIG_SYSTEM_WIFI_PERMISSION_CHANGED"));
            }
        }
    }

    public static void setDashboardCardPremium(boolean value) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putBoolean("dashboard_card_premium", value).apply();
        }
    }

    public static void setDashboardCardRate(boolean value) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putBoolean("dashboard_card_rate", value).apply();
        }
    }

    /**
     * value must be non-null, since getTime() is called on it. It is stored as epoch milliseconds.
     */
    public static void setDashboardCardShowBlogAfter(Date value) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putLong("dashboard_card_show_blog_after", value.getTime()).apply();
        }
    }

    /**
     * True with no user or an unset key.
     */
    public static boolean isDownloadPermission() {
        return getPreferences() == null || getPreferences().getBoolean("settings.download.permission", true);
    }

    /**
     * The unset default is true for a logged-in user, but false with no user.
     */
    public static boolean isDashboardCardPremium() {
        SharedPreferences prefs = getPreferences();
        return prefs != null && prefs.getBoolean("dashboard_card_premium", true);
    }

    public static boolean isDashboardCardRate() {
        SharedPreferences prefs = getPreferences();
        // False by default, unlike the premium card flag above.
        return prefs != null && prefs.getBoolean("dashboard_card_rate", false);
    }

    public static Date getDashboardCardShowBlogAfter() {
        SharedPreferences prefs = getPreferences();
        // Default: Jan 1, 2012.
        Date date = DateUtils.createDate(2012, 1, 1, 0, 0, 0);
        // With no user the DateUtils date is returned. With a user, the stored millis are
        // returned, or the literal fallback given to getLong when the key is unset.
        if (prefs != null) {
            date = new Date(prefs.getLong("dashboard_card_show_blog_after",
                    1325376000000L));
        }
        return date;
    }

    public static void setCoachingTipsEnabled(boolean value) {
        // Same pattern as setDownloadPermission: compare first, write, then broadcast only on
        // change.
        boolean previous = isCoachingTipsEnabled();

        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putBoolean("coaching_tips_volume", value).apply();
            if (previous != value) {
                BroadcastHelper.sendLocalBroadcast(new Intent("ApplicationState.ACTION_CONFIG_ENABLE_COACHING_TIPS"));
            }
        }
    }

    public static boolean isCoachingTipsEnabled() {
        SharedPreferences prefs = getPreferences();
        // True for an unset key and with no user.
        return prefs == null || prefs.getBoolean("coaching_tips_volume", true);
    }

    public static void setNavigationDrawerWasShown(boolean value) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putBoolean("ui.navigation_drawer_was_shown", value).apply();
        }
    }

    /**
     * Set on/off weather the introduction screen was shown for the specific screen
     * @param screen screenID of the screen
     */
    public static void setIntroShown(String screen) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            // The key is the screen id plus a suffix, for example "dashboard" becomes
            // "dashboard_intro_shown". This setter only ever writes true.
            String preferenceName = screen + "_intro_shown";
            editor.putBoolean(preferenceName, true).apply();
        }
    }

    /**
     * Gets on/off weather the introduction screen was shown for the specific screen
     */
    public static boolean isIntroShown(String screen) {
        SharedPreferences prefs = getPreferences();

        if(prefs != null) {
            String preferenceName = screen + "_intro_shown";
            return prefs.getBoolean(preferenceName, false);
        } else {
            // With no user, every screen reads as not yet shown.
            return false;
        }
    }

    public static void setAutoSkipSessions(boolean value) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putBoolean("debug.auto_skip_sessions", value).apply();
        }
    }

    public static boolean isAutoSkipSessions() {
        SharedPreferences prefs = getPreferences();

        AppConfig.NorlaToConfig config = AppConfigManager.getInstance().getConfig();
        // Needs a loaded config that allows auto skip before the stored flag counts. With config
        // allowing it and no user, this returns true. With config null or not allowing it, the
        // result is false whatever is stored.
        return config != null && config.isAutoSkipAvailable() &&
                (prefs == null || prefs.getBoolean("debug.auto_skip_sessions", false));
    }

    public static void setFittestReminderSet(boolean value) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putBoolean("fittest.reminder_set", value).apply();
        }
    }

    public static boolean isFittestReminderSet() {
        SharedPreferences prefs = getPreferences();

        // False with no user or an unset key.
        return prefs != null && prefs.getBoolean("fittest.reminder_set", false);
    }

    public static void setLastMediaCleanupTimestamp(long value) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putLong("last_media_cleanup_timestamps", value).apply();
        }
    }

    public static long getLastMediaCleanupTimestamp() {
        SharedPreferences prefs = getPreferences();
        // 0 stands for "never cleaned", both with no user and when nothing is stored.
        return prefs == null ? 0 : prefs.getLong("last_media_cleanup_timestamps", 0);
    }

    public static void setTrainerCardDismissed(boolean dismissed) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putBoolean("trainer_card_dismissed", dismissed).apply();
        }
    }

    public static boolean isTrainerCardDismissed() {
        SharedPreferences prefs = getPreferences();
        // False until dismissed, and false with no user.
        return prefs != null && prefs.getBoolean("trainer_card_dismissed", false);
    }

    public static boolean isFeedFm() {
        SharedPreferences prefs = getPreferences();
        return prefs != null && prefs.getBoolean("feed_fm", false);
    }

    public static void setFeedFm(boolean feedFm) {
        // Compared before the write, so the broadcast below fires only on a real change. With no
        // user nothing is written or sent.
        boolean isChanged = isFeedFm() != feedFm;

        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putBoolean("feed_fm", feedFm).apply();

            if (isChanged) {
                BroadcastHelper.sendLocalBroadcast(new Intent("ApplicationState.ACTION_CONFIG_SHOW_FEED_FM_CHANGED"));
            }
        }
    }

    public static boolean isFeedFmScreenShown() {
        SharedPreferences prefs = getPreferences();
        // False with no user or an unset key.
        return prefs != null && prefs.getBoolean("feed_fm_screen_shown", false);
    }

    public static void setFeedFmScreenShown(boolean shown) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putBoolean("feed_fm_screen_shown", shown).apply();
        }
    }

    /**
     * Resolution order: null with no user. A stored key equal to one of the two built-in sources
     * gives that shared constant. Any other key builds a source from the stored package and class
     * names, or falls back to OTHER_SOURCE if either is missing. No key at all gives the app-wide
     * default from AppStatePrefs.
     */
    public static PlaylistSource getMusicSource() {
        SharedPreferences prefs = getPreferences();
        PlaylistSource playlistSource = null;

        if (prefs != null) {
            String key = prefs.getString("music.music_source", null);

            // Build existing music source
            if (key != null) {
                if (key.equals(MusicSource.NORLATO_SOURCE.getPlaylistKey())) {
                    playlistSource = MusicSource.NORLATO_SOURCE;
                } else if (key.equals(MusicSource.OTHER_SOURCE.getPlaylistKey())) {
                    playlistSource = MusicSource.OTHER_SOURCE;
                } else {
                    String packageName = prefs.getString("music.music_source.package_name", null);
                    String className = prefs.getString("music.music_source.class_name", null);

                    // Both names are needed to build a ComponentName. A key saved with a null
                    // component ends up here and resolves to OTHER_SOURCE.
                    if (packageName != null && className != null) {
                        playlistSource = new MusicSource(key,
                                new ComponentName(packageName, className));
                    } else {
                        playlistSource = MusicSource.OTHER_SOURCE;
                    }
                }
            }
            // Get the default one
            else {
                // No per-user choice yet, so the app-wide default applies.
                playlistSource = AppStatePrefs.getMusicSource();
            }
        }

        return playlistSource;
    }

    /**
     * Skips the write when the new source equals the current one. playlistSource must be non-null
     * unless getMusicSource also returns null, because its methods are called directly.
     */
    public static void setMusicSource(PlaylistSource playlistSource) {
        if (!Objects.equals(playlistSource, getMusicSource())) {
            String packageName = null;
            String className = null;

            ComponentName cn = playlistSource.getComponentName();
            // A source without a component leaves both names null. SharedPreferences treats a null
            // string as removing the key, which clears any names left by an earlier source.
            if (cn != null) {
                packageName = cn.getPackageName();
                className = cn.getClassName();
            }

            String key = playlistSource.getPlaylistKey();

            SharedPreferences.Editor editor = getEditor();
            if (editor != null) {
                // All three keys go into one edit and commit() writes them at once, before
                // returning, so getMusicSource never sees a key paired with older component names.
                editor.putString("music.music_source.package_name", packageName)
                      .putString("music.music_source.class_name", className)
                      .putString("music.music_source", key)
                      .commit();
            }
        }
    }

    public static void setMuted(boolean value) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            // Uses commit(), so the value is written to storage before this method returns.
            editor.putBoolean("music.muted", value).commit();
        }
    }

    public static boolean isMuted() {
        SharedPreferences prefs = getPreferences();
        return prefs != null && prefs.getBoolean("music.muted", false);
    }

    /**
     * The key is the prefix joined directly to planTypeId, for example plan "7" gives
     * "music.skip_track7". The result is a TreeSet, so ids come back sorted ascending with no
     * duplicates.
     */
    public static TreeSet<Long> getSkipTracks(final String planTypeId) {
        SharedPreferences prefs = getPreferences();
        Set<String> tracksStr = prefs == null ? new TreeSet<String>() :
                prefs.getStringSet("music.skip_track" + planTypeId, new TreeSet<String>());
        TreeSet<Long> tracksLong = new TreeSet<>();
        for (String song : tracksStr) {
            // Each stored string must be a decimal long. Anything else throws
            // NumberFormatException from Long.parseLong.
            tracksLong.add(Long.parseLong(song));
        }
        return tracksLong;
    }

    /**
     * Converts the ids to strings, because SharedPreferences only stores string sets. An empty set
     * is stored as empty, and a null element would throw when longValue() is called.
     */
    public static void setSkipTracks(final String planTypeId, final Set<Long> skipTracks) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            Set<String> tracksStr = new TreeSet<>();
            for (Long track : skipTracks) {
                tracksStr.add(String.valueOf(track.longValue()));
            }
            editor.putStringSet("music.skip_track" + planTypeId, tracksStr).apply();
        }
    }

    public static void setDataPrivacyUpdate(boolean val) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putBoolean("dataprivacyupdate", val).apply();
        }
    }

    public static boolean isDataPrivacyUpdate() {
        // Defaults to true for a logged-in user but false with no user.
        return getPreferences() != null && getPreferences().getBoolean("dataprivacyupdate", true);
    }

    public static void setDashboardCardWorkoutCategories(boolean val) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putBoolean("dashboard_card_workout_categories", val).apply();
        }
    }

    public static boolean isDashboardCardWorkoutCategories() {
        SharedPreferences prefs = getPreferences();
        return prefs != null && prefs.getBoolean("dashboard_card_workout_categories", false);
    }

    public static Date getDashboardCardShowWorkoutCategoriesDate() {
        Date date = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            // -1 marks "never set". Any value of 0 or below counts as unset and gives null.
            long time = prefs.getLong("dashboard_card_show_workout_categories_date", -1);
            if (time > 0) {
                date = new Date(time);
            }
        }
        return date;
    }

    /**
     * Records the current time only the first time. Later calls see a date already stored and
     * leave the first one unchanged.
     */
    public static void initWorkoutCategoriesDate() {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null && getDashboardCardShowWorkoutCategoriesDate() == null) {
            editor.putLong("dashboard_card_show_workout_categories_date", new Date().getTime()).apply();
        }
    }

    ///////////
    // New User Onboarding
    ///////////

    /**
     * Whether or not onboarding has been completed.
     */
    public static boolean isOnboardingComplete() {
        SharedPreferences prefs = getPreferences();
        return prefs != null && prefs.getBoolean("onboarding.complete", false);
    }

    /**
     * Set whether or not onboarding has been completed.
     */
    public static void setOnboardingComplete(boolean complete) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            // commit() writes synchronously, so a read right after this call sees the new value.
            editor.putBoolean("onboarding.complete", complete).commit();
        }
    }

    /**
     * Set whether the user still has to take the assessment (a user without completed sessions).
     */
    public static void setAssessmentRequired(boolean required) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putBoolean("assessment.required", required).apply();
        }
    }

    /**
     * Whether the user still has to take the assessment. False when never set and with no user.
     */
    public static boolean isAssessmentRequired() {
        SharedPreferences prefs = getPreferences();
        return prefs != null && prefs.getBoolean("assessment.required", false);
    }

    /**
     * Set whether the user has completed the assessment.
     */
    public static void setAssessmentCompleted(boolean completed) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putBoolean("assessment.completed", completed).apply();
        }
    }

    /**
     * Set whether a current session is available to the user.
     */
    public static void setSessionAvailable(boolean available) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putBoolean("session.available", available).apply();
        }
    }

    /**
     * Get currently stored onboarding assessment, if any.
     */
    public static FitnessPreferences getOnboardingAssessment() {
        // Null with no user or when nothing has been stored.
        return getStoredObject("onboarding.assessment", FitnessPreferences.class);
    }

    /**
     * Set the currently onboarding assessment.
     */
    public static void setOnboardingAssessment(FitnessPreferences assessment) {
        putStoredObject("onboarding.assessment", assessment);
    }

    /**
     * Get selected onboarding trainer, if any.
     */
    public static Trainer getOnboardingTrainer() {
        return getStoredObject("onboarding.trainer", Trainer.class);
    }

    /**
     * Set the currently onboarding trainer.
     */
    public static void setOnboardingTrainer(Trainer trainer) {
        putStoredObject("onboarding.trainer", trainer);
    }

    /**
     * Sets a flag indicating that DidYouKnowActivity was shown
     *
     * @param value True if it was shown, false otherwise
     */
    public static void setRateDialogShown(boolean value) {
        // Writes "ui.was_did_you_know_shown". This is a separate key from
        // "ui.was_rate_dialog_was_shown", which setRateDialogWasShown uses.
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putBoolean("ui.was_did_you_know_shown", value).apply();
        }
    }

    /**
     * Gets a value indicating if DidYouKnowActivity was shown before
     *
     * @return True if it was shown, false otherwise
     */
    public static boolean hasRateDialogBeenShown() {
        SharedPreferences prefs = getPreferences();
        // Reads the same key that setRateDialogShown writes, and is false with no user.
        return prefs != null && prefs.getBoolean("ui.was_did_you_know_shown", false);
    }

    /**
     * Sets a flag indicating that RemoveFeedbackTakeover was shown
     *
     * @param value True if it was shown, false otherwise
     */
    public static void setRemoveFeedbackTakeoverShown(boolean value) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putBoolean("ui.remove_feedback_takeover_was_shown", value).apply();
        }
    }

    /**
     * Gets a value indicating if RemoveFeedbackTakeover was shown before
     *
     * @return True if it was shown, false otherwise
     */
    public static boolean isRemoveFeedbackTakeoverShown() {
        SharedPreferences prefs = getPreferences();
        return prefs != null && prefs.getBoolean("ui.remove_feedback_takeover_was_shown", false);
    }

    ///////////
    // Object Store Helpers
    ///////////
    private static <T> T getStoredObject(String key, Class<T> type) {
        // The JSON is read from this user's file only. Gson turns it back into the requested type,
        // and JSON that doesn't fit that type makes fromJson throw.
        SharedPreferences prefs = getPreferences();
        String json = prefs == null ? null : prefs.getString(key, null);

        // Get this user's saved object, if possible
        T obj = null;
        if (json != null) {
            obj = new Gson().fromJson(json, type);
        }
        return obj;
    }

    private static void putStoredObject(String key, Object object) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            // A null object stores a null string, which SharedPreferences treats as removing the
            // key, so getStoredObject then returns null.
            editor.putString(key, object != null ? new Gson().toJson(object) : null).apply();
        }
    }
}

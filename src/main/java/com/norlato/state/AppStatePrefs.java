/*
 * Keeps small pieces of app state in one private SharedPreferences file and exposes them only
 * through static methods, so callers never handle a preferences object. Enum values such as the
 * device support level and video quality are stored by their constant name and parsed back on
 * read, and timestamps are stored as longs. Most getters fall back to a fixed default when the key
 * is absent: 0 for the config update time, "Unknown" for the auth service and 480p for video
 * quality. The prefs field is created when the class is first initialized, so CoreApplication must
 * already have its instance before any member is used.
 */
package com.norlato.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.norlato.api.domain.playlists.PlaylistSource;
import com.norlato.api.domain.session.Video.VideoQuality;
import com.norlato.core.CoreApplication;
import com.norlato.music.MusicSource;
import com.norlato.pt.ui.utils.DeviceSupportLevel;

import java.util.Date;

/**
 * Static accessors over the "norlato-state" preferences file. Every write uses apply() except
 * setCoppaShownDate, which uses commit().
 */
public final class AppStatePrefs {

    // App Prefs
    private static final String KEY_DEVICE_SUPPORT_LEVEL = "device_support_level";

    // Combined Login / Registration
    private static final String KEY_COMBINED_LOGIN_REGISTRATION = "debug.combined_login_registration";

    // Last AuthService Type
    private static final String KEY_LAST_AUTH_SERVICE = "auth.last_service";

    // Config
    private static final String KEY_LAST_CONFIG_UPDATE = "config.last_update";

    // Music
    private static final String KEY_MUSIC_SOURCE = "music.music_source";

    // Moves
    private static final String KEY_PREFERRED_VIDEO_QUALITY = "moves.preferred_quality";
    /**
     * Dialog tags are appended to this prefix so each dialog gets its own boolean key; tag "rate"
     * becomes the key "hidden_dialog.rate".
     */
    private static final String KEY_HIDDEN_DIALOG = "hidden_dialog.";

    // COPPA
    private final static String COPPA_SHOWN_DATE = "coppaShownDate";

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private static final SharedPreferences prefs = CoreApplication.getInstance().getSharedPreferences("norlato-state", Context.MODE_PRIVATE);

    /**
     * Each call returns a new Editor, and nothing is stored until that editor's apply or commit
     * runs.
     */
    private static Editor edit() {
        return prefs.edit();
    }

    // Config Refresh

    public static long getLastConfigUpdate() {
        // Returns 0 when no update time has ever been recorded.
        return prefs.getLong(KEY_LAST_CONFIG_UPDATE, 0);
    }

    public static void setLastConfigUpdate(long timestamp) {
        edit().putLong(KEY_LAST_CONFIG_UPDATE, timestamp).apply();
    }

    // Device Support

    public static void setDeviceSupportLevel(DeviceSupportLevel level) {
        edit().putString(KEY_DEVICE_SUPPORT_LEVEL, level.name()).apply();
    }

    public static DeviceSupportLevel getDeviceSupportLevel() {
        // The stored constant name is parsed back, and UNKNOWN is used both when nothing is stored
        // and when the stored name matches no constant, so this getter never throws on bad data.
        String name = prefs.getString(KEY_DEVICE_SUPPORT_LEVEL, DeviceSupportLevel.UNKNOWN.name());
        DeviceSupportLevel level;
        try {
            level = DeviceSupportLevel.valueOf(name);
        } catch (IllegalArgumentException e) {
            level = DeviceSupportLevel.UNKNOWN;
        }
        return level;
    }

    public static boolean isFullOrLimitedSupport() {
        DeviceSupportLevel level = AppStatePrefs.getDeviceSupportLevel();
        // HD_LIMITED counts as supported here, but not in isFullSupport.
        return level == DeviceSupportLevel.FULL || level == DeviceSupportLevel.HD_LIMITED;
    }

    public static boolean isFullSupport() {
        DeviceSupportLevel level = AppStatePrefs.getDeviceSupportLevel();
        return level == DeviceSupportLevel.FULL;
    }

    // Last Auth Service
    public static String getLastAuthService() {
        return prefs.getString(KEY_LAST_AUTH_SERVICE, "Unknown");
    }

    // Last Auth Service
    public static void setLastAuthService(String authService) {
        edit().putString(KEY_LAST_AUTH_SERVICE, authService).apply();
    }

    static PlaylistSource getMusicSource() {
        String sourceKey = prefs.getString(KEY_MUSIC_SOURCE, null);
        // Only OTHER_SOURCE is recognised, so any other stored key, or no key at all, yields null.
        return (sourceKey != null && MusicSource.OTHER_SOURCE.getPlaylistKey().equals(sourceKey)) ? MusicSource.OTHER_SOURCE : null;
    }

    static VideoQuality getPreferredVideoQuality() {
        // Unlike getDeviceSupportLevel there is no fallback here: a stored name that matches no
        // constant makes valueOf throw IllegalArgumentException.
        return VideoQuality.valueOf(prefs.getString(KEY_PREFERRED_VIDEO_QUALITY, VideoQuality.VIDEO_480P.name()));
    }

    static void setPreferredVideoQuality(VideoQuality quality) {
        edit().putString(KEY_PREFERRED_VIDEO_QUALITY, quality.name()).apply();
    }

    public static void hideDialog(String dialogTag) {
        Editor editor = edit();
        if (editor != null) {
            // Stores only true, and this class has no method that sets the flag back to false.
            editor.putBoolean(KEY_HIDDEN_DIALOG + dialogTag, true).apply();
        }
    }

    public static boolean isDialogHidden(String dialogTag) {
        return prefs.getBoolean(KEY_HIDDEN_DIALOG + dialogTag, false);
    }

    public static void setCombinedLoginRegistration(boolean combinedRegistration) {
        Editor editor = edit();
        if (editor != null) {
            editor.putBoolean(AppStatePrefs.KEY_COMBINED_LOGIN_REGISTRATION, combinedRegistration).apply();
        }
    }

    public static boolean isCombinedLoginRegistration() {
        return prefs.getBoolean(AppStatePrefs.KEY_COMBINED_LOGIN_REGISTRATION, false);
    }

    public static Date getCoppaShownDate() {
        // Yields the epoch, 0 ms, when no date is stored or prefs is null.
        return prefs != null ? new Date(prefs.getLong(COPPA_SHOWN_DATE, 0)) : new Date(0);
    }

    public static void clearCoppaShownDate() {
        if (prefs != null) {
            // After removal getCoppaShownDate returns the epoch again.
            prefs.edit().remove(COPPA_SHOWN_DATE).apply();
        }
    }

    public static void setCoppaShownDate(Date coppaShownDate) {
        Editor editor = edit();
        if (editor != null) {
            // commit() writes synchronously, so the date is on disk before this method returns.
            editor.putLong(AppStatePrefs.COPPA_SHOWN_DATE, coppaShownDate.getTime()).commit();
        }
    }
}

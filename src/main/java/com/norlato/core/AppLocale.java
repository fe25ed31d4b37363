package com.norlato.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

import com.norlato.core.broadcast.BroadcastHelper;

import java.util.Locale;
import java.util.Objects;

/**
 * Handles setting application locale as well as restoring/saving user saved locale.
 */
public final class AppLocale {
    /**
     * This is read at class load, so CoreApplication's instance must already exist before
     * AppLocale is first used.
     */
    private static final SharedPreferences preferences = CoreApplication.getInstance().getSharedPreferences("norlato-state", Context.MODE_PRIVATE);
    private static final Locale pseudoLocale = new Locale("en", "XA");

    /**
     * This stays null until refreshSystemLocale runs. Until then getLocale reads the live default.
     */
    private static Locale overrideLocale;

    /**
     * Returns the locale captured at the last refresh, or the default locale if none was captured.
     * @return the application locale
     */
    public static Locale getLocale() {
        return overrideLocale != null ? overrideLocale : Locale.getDefault();
    }

    /** Gets the default locale as reported by the system locale. */
    public static Locale getSystemLocale() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if (!Language.isSupportedCode(language)) {
            // Unsupported language code: fall back to US English.
            locale = Locale.US;
        }
        return locale;
    }

    public static Locale getAppLocale() {
        Language language = getSavedLanguage();
        Locale locale = getLocale();
        // Don't mess around pseudo locale.
        if (!locale.equals(pseudoLocale) || !locale.getLanguage().equals(language.getCode())) {
            // Use the saved language with the current country.
            locale = new Locale(language.getCode(), locale.getCountry());
        }
        return locale;
    }

    /**
     * Returns the user's preferred language, falling back to the system language, or EN if that is not supported
     */
    public static Language getSavedLanguage() {
        // With no saved preference, the system language is used. Because getSystemLocale
        // substitutes US for unsupported languages, this lookup then resolves to EN.
        Language result = Language.findByCode(preferences.getString("preferred_language", getSystemLocale().getLanguage()));
        if (result == null) {
            // When changed to an unsupported language, fall back to English.
            result = Language.EN;
        }
        return result;
    }

    /**
     * Sets the user's preferred language and apply it to the app.
     * @param language The language to save; null is saved as English.
     */
    public static void setLanguage(Language language) {
        Language oldLanguage = getSavedLanguage();
        // The saved language is never null, so passing null always writes EN and broadcasts, even
        // when EN was already saved.
        if (!Objects.equals(language, oldLanguage)) {
            if (language == null) {
                // Null falls back to English.
                language = Language.EN;
            }
            // apply() updates the in-memory value at once, so getAppLocale below already sees the
            // new language.
            preferences.edit().putString("preferred_language", language.getCode()).apply();

            Locale locale = getAppLocale();
            applyLocaleToDevice(locale);
            Intent intent = new Intent("ACTION_APP_LANGUAGE_CHANGED");
            // Both extras are enum values and travel as Serializable.
            intent.putExtra("EXTRA_OLD_LANGUAGE", oldLanguage);
            intent.putExtra("EXTRA_NEW_LANGUAGE", language);
            BroadcastHelper.sendLocalBroadcast(intent);
        }
    }

    public static boolean isLanguageUnset() {
        return preferences.getString("preferred_language", null) == null;
    }

    public static void refreshSystemLocale() {
        // The system default must be captured before applyLocaleToDevice overwrites
        // Locale.getDefault(). Otherwise later reads would return the app locale, not the system
        // one.
        overrideLocale = Locale.getDefault();
        Locale locale = getAppLocale();
        applyLocaleToDevice(locale);
    }

    /**
     * Override context of a themed activity/service to use the locale configuration for this application
     * @param context The context to override
     */
    public static void applyLocaleOverride(ContextThemeWrapper context) {
        Configuration overrideConfiguration = new Configuration();
        overrideConfiguration.locale = getAppLocale();
        // ContextThemeWrapper rejects this call once its resources have been created, so it must
        // run before the context's resources are first used.
        context.applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * Stop overriding the language in preferences and apply the current locale.
     */
    public static void clearSavedLanguage() {
        // Writing null removes the key, so isLanguageUnset returns true afterwards.
        preferences.edit().putString("preferred_language", null).apply();
        applyLocaleToDevice(getLocale());
    }

    public static void applyLocale(Context context) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(getAppLocale());
        resources.updateConfiguration(config, null);
    }

    private static void applyLocaleToDevice(Locale locale) {
        // This changes the process-wide default that formatting and later getDefault calls use.
        Locale.setDefault(locale);

        // Override the resources' locale in the legacy way.
        Resources resources = CoreApplication.getInstance().getResources();
        resources.getConfiguration().setLocale(locale);
        resources.updateConfiguration(new Configuration(resources.getConfiguration()), resources.getDisplayMetrics());
    }

    // Inner classes

    public enum Language {
        DE("de", CoreResources.StringRes.language_german),
        EN("en", CoreResources.StringRes.language_english),
        ES("es", CoreResources.StringRes.language_spanish),
        FR("fr", CoreResources.StringRes.language_french),
        PT("pt", CoreResources.StringRes.language_portuguese);

        private final String code;
        private final int nameId;

        Language(String code, int nameId) {
            this.code = code;
            this.nameId = nameId;
        }

        public String getCode() {
            return code;
        }

        public int getNameResId() {
            return nameId;
        }

        /**
         * This returns null for a null or unknown code; callers fall back to EN themselves.
         */
        public static Language findByCode(String code) {
            for (Language l : Language.values()) {
                if (Objects.equals(l.code, code)) {
                    return l;
                }
            }
            return null;
        }

        public static boolean isSupportedCode(String code) {
            return findByCode(code) != null;
        }
    }
}

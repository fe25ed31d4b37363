/*
 * Runs as the application for playback tests: its onCreate never calls the parent's start-up and
 * only refreshes the system locale, while code that casts the application to NorlaToApplication
 * keeps working.
 */
package com.norlato.pt.ui.common.video;

import com.norlato.core.AppLocale;
import com.norlato.pt.NorlaToApplication;

/**
 * The app's application class for the playback tests, without its service start-up (crash
 * reporting, analytics upload, cast, downloads); the video views and the analytics storage look
 * the application up as a NorlaToApplication.
 */
public class PlaybackTestApplication extends NorlaToApplication {
    @Override
    public void onCreate() {
        AppLocale.refreshSystemLocale();
    }
}

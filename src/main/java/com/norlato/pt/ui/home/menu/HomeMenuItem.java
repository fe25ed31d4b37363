/*
 * Defines the fixed set of home menu entries, each pairing a title string resource, an icon
 * drawable resource and a destination URL. Each URL is fetched from HomeMenuUrls once, while the
 * enum constants are being initialized, so later calls to getUrl return that stored value rather
 * than asking HomeMenuUrls again.
 */
package com.norlato.pt.ui.home.menu;

import com.norlato.pt.R;
import com.norlato.pt.ui.navigation.HomeMenuUrls;

enum HomeMenuItem {
    DASHBOARD(R.string.home_menu_item_dashboard, R.drawable.ic_dashboard, HomeMenuUrls.getDashboardUrl()),
    YOUR_SESSION(R.string.home_menu_item_session_personalized, R.drawable.ic_session, HomeMenuUrls.getSessionUrl()),
    FREESTYLE(R.string.home_menu_item_freestyle, R.drawable.ic_freestyle, HomeMenuUrls.getFreestyleUrl()),
    PROGRAMS(R.string.home_menu_item_programs, R.drawable.ic_programs, HomeMenuUrls.getProgramsUrl()),
    PROFILE(R.string.home_menu_item_profile, R.drawable.ic_profile, HomeMenuUrls.getProfileUrl()),
    SETTINGS(R.string.home_menu_item_settings, R.drawable.ic_settings, HomeMenuUrls.getSettingsUrl()),
    /**
     * Uses the platform's built-in manage icon rather than an app drawable.
     */
    DEBUG(R.string.home_menu_item_debug, android.R.drawable.ic_menu_manage, HomeMenuUrls.getDebugUrl());

    private final int icon;
    private int title;
    private String url;

    private HomeMenuItem(final int title, final int icon, String url) {
        this.title = title;
        this.icon = icon;
        this.url = url;
    }

    public int getTitle() { return title; }
    public int getIcon() { return icon; }
    public String getUrl() { return url; }


}

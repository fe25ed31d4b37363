/*
 * Base for music tests: each test gets a fresh AppHost with the demo user signed in before it, and
 * the host is stopped after it. The helpers read MusicController's metadata title and playback
 * state. They also turn the radio on through the backend's app config and force the app to reload
 * it. playStation goes through the picker as a user does: it turns the radio on, buys the pass,
 * opens the picker, taps a station card and then play, and waits until the picker shows the
 * expected track.
 */
package com.norlato.music;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norlato.pt.AppHost;
import com.norlato.pt.R;
import com.norlato.pt.ui.session.music.MusicPlaybackControllerActivity;
import com.norlato.state.AppConfigManager;
import com.norlato.state.AppStatePrefs;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The backend replacement with the demo user signed in through the app's own login task, after
 * the app's start has set the Feed.fm tokens as the launcher does.
 */
public abstract class MusicTestBase {

    /**
     * Set in startHost and stopped in stopHost, so every test runs against its own backend and
     * activities.
     */
    protected AppHost host;

    @Before
    public void startHost() throws Exception {
        host = AppHost.start();
        // Sign-in runs before any test body, so every subclass starts with a signed-in user.
        host.signIn("demo@workout-app.example", "workout1");
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** Opens the music picker as the session preview does. */
    protected Activity openPicker() {
        return host.launch(new Intent(RuntimeEnvironment.getApplication(), MusicPlaybackControllerActivity.class));
    }

    protected static MusicController music() {
        return MusicController.getInstance();
    }

    protected static String title(MusicController controller) {
        // Returns null until the current source has sent metadata.
        return controller.getMetadata() == null ? null
                : controller.getMetadata().getString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    protected static int state(MusicController controller) {
        // Returns -1 when there is no playback state yet, a value no PlaybackStateCompat state
        // constant uses.
        return controller.getPlaybackState() == null ? -1 : controller.getPlaybackState().getState();
    }

    /** The backend's config turns the radio on; the app reloads its config as it does once the old one is stale. */
    protected static void enableRadio(AppHost host) {
        AppConfigManager configs = AppConfigManager.getInstance();
        // The first config is waited for, so the reload forced below is a second fetch that can
        // pick up the backend's change.
        assertTrue("config loaded", host.waitFor(20000, () -> configs.getConfig() != null));
        host.backend.store().setAppConfig("radio_enabled", true);
        // Zeroing the last update time makes the stored config look stale, so the app fetches it
        // again.
        AppStatePrefs.setLastConfigUpdate(0);
        assertTrue("radio on", host.waitFor(20000, () -> configs.getConfig() != null && configs.getConfig().isRadioEnabled()));
    }

    /**
     * With the radio on for a premium user, opens the picker, taps the station's card and then
     * play, as the user does, and waits until the picker shows the station's first track.
     */
    protected Activity playStation(String station, String firstTrack) {
        enableRadio(host);
        host.buyPass();
        Activity picker = openPicker();
        // Waits until the radio list has laid out a card whose title is the station.
        host.runUntil(20000, a -> stationCard(picker, station) != null);
        View card = stationCard(picker, station);
        assertNotNull(AppHost.describe(picker), card);
        card.performClick();
        // After the tap the controller must be connected to FeedFmService, with its component
        // equal to SERVICE_COMPONENT and a playback state, before play is tapped.
        assertTrue("connected to the radio", host.waitFor(20000, () -> music().getCurrentSource() != null
                && FeedFmService.SERVICE_COMPONENT.equals(music().getCurrentSource().getComponentName())
                && music().getPlaybackState() != null));
        tapPlayButton(picker);
        // describe lists the picker's visible texts, so this holds once the track title appears
        // anywhere on screen.
        host.runUntil(20000, a -> AppHost.describe(picker).contains(firstTrack));
        assertTrue(AppHost.describe(picker), AppHost.describe(picker).contains(firstTrack));
        return picker;
    }

    protected static View stationCard(Activity picker, String station) {
        RecyclerView list = picker.findViewById(R.id.music_radio_stations_list);
        // Only laid-out children are searched, so a station scrolled out of the list is not found
        // and null is returned.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.music_source_title);
            // contentEquals compares the station with the card's text exactly, case included.
            if (title != null && station.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the picker's play/pause button, whose tappable part is the inner design button. */
    protected static void tapPlayButton(Activity picker) {
        picker.findViewById(R.id.music_radio_play_button).findViewById(R.id.fs_core_fab).performClick();
    }
}

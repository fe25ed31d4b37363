/*
 * Robolectric tests of the music picker's radio controls, built on MusicTestBase's playStation,
 * which starts a station and returns the picker. The first taps next and then play, and checks the
 * media session's title and state, the Feed.fm Player singleton and the button's content
 * description. The second presses Back and waits for the radio service to stop itself.
 */
package com.norlato.pt.ui.session.music;

import android.app.Activity;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;

import com.norlato.music.FeedFmService;
import com.norlato.music.MusicTestBase;
import com.norlato.pt.AppHost;
import com.norlato.pt.R;
import com.norlato.pt.ui.session.player.HostMediaSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fm.feed.android.playersdk.Player;
import fm.feed.android.playersdk.PlayerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioControlsTest extends MusicTestBase {

    /** While a station plays, the picker's next button plays the station's next track and its play button pauses. */
    @Test
    public void nextPlaysTheNextTrackAndThePlayButtonPauses() {
        Activity picker = playStation("Focus", "Steady");
        View next = picker.findViewById(R.id.music_current_media_next_button);
        assertTrue("skip offered", next.isEnabled());
        next.performClick();
        // Waits for both the new title and the playing state, so the assertions do not run while
        // the track is still loading.
        host.runUntil(20000, a -> "Core".equals(title(music())) && state(music()) == PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Core", title(music()));
        // The screen dump doubles as the failure message.
        assertTrue(AppHost.describe(picker), AppHost.describe(picker).contains("Core"));

        tapPlayButton(picker);
        host.runUntil(20000, a -> state(music()) == PlaybackStateCompat.STATE_PAUSED);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(music()));
        // Pause is checked at the player SDK as well as at the media session.
        assertEquals(PlayerState.PAUSED, Player.getInstance().getState());
        // A paused player's button offers "play", so its content description turns to that string.
        assertEquals(picker.getString(R.string.accessibility_play),
                picker.findViewById(R.id.music_radio_play_button).getContentDescription());
    }

    /** Closing the picker stops the radio, and its service, started to play on, ends its start. */
    @Test
    public void closingThePickerEndsTheRadioServicesStart() {
        playStation("Energy", "Morning Run");
        host.pressBack();
        // isStoppedBySelf on the service's Robolectric shadow is true once the service has called
        // stopSelf.
        host.runUntil(20000, a -> shadowOf(host.service(FeedFmService.class)).isStoppedBySelf());
        assertTrue(shadowOf(host.service(FeedFmService.class)).isStoppedBySelf());
    }
}

package com.norlato.pt.ui.session.music;

import android.support.v4.media.session.PlaybackStateCompat;

import com.norlato.music.MusicTestBase;
import com.norlato.pt.ui.session.player.HostMediaSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fm.feed.android.playersdk.Player;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ChooseStationTest extends MusicTestBase {

    /** A premium user picks the Focus station in the picker and plays: its first track plays and shows. */
    @Test
    public void theChosenStationPlaysAndItsTrackShows() {
        playStation("Focus", "Steady");
        assertEquals(Integer.valueOf(1003), Player.getInstance().getStation().getId());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(music()));
        assertEquals("Steady", title(music()));
    }
}

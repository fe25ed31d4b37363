/*
 * Checks the music picker's station choice in two ways. One test plays a station through the base
 * class's playStation helper. The other taps a locked station, which must route to the premium
 * store, and Back must return to the same picker.
 */
package com.norlato.pt.ui.session.music;

import android.app.Activity;
import android.support.v4.media.session.PlaybackStateCompat;

import com.norlato.music.MusicTestBase;
import com.norlato.pt.AppHost;
import com.norlato.pt.ui.session.player.HostMediaSession;
import com.norlato.pt.ui.purchases.UnlockPremiumActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fm.feed.android.playersdk.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChooseStationTest extends MusicTestBase {

    /** A premium user picks the Focus station in the picker and plays: its first track plays and shows. */
    @Test
    public void theChosenStationPlaysAndItsTrackShows() {
        playStation("Focus", "Steady");
        // The id is boxed so assertEquals compares two Integer objects rather than mixing an
        // object with a primitive.
        assertEquals(Integer.valueOf(1003), Player.getInstance().getStation().getId());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(music()));
        assertEquals("Steady", title(music()));
    }

    /** Without a pass, a locked station opens the store (through the app's path); Back there returns to the picker. */
    @Test
    public void aLockedStationOpensTheStoreAndBackReturnsToThePicker() {
        enableRadio(host);
        Activity picker = openPicker();
        // The Focus card is polled for, since stationCard returns null until the picker has placed
        // it.
        host.runUntil(20000, a -> stationCard(picker, "Focus") != null);
        stationCard(picker, "Focus").performClick();
        // runUntil hands back the activity in front once the store opens, or whatever is in front
        // when the wait ends.
        Activity store = host.runUntil(20000, a -> a instanceof UnlockPremiumActivity);
        assertTrue(AppHost.describe(store), store instanceof UnlockPremiumActivity);
        host.pressBack();
        // After a further second, the activity in front must be the very same picker instance, not
        // a recreated one.
        assertSame(picker, host.runFor(1000));
    }
}

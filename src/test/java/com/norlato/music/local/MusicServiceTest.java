package com.norlato.music.local;

import android.support.v4.media.session.PlaybackStateCompat;

import com.norlato.music.MusicTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest extends MusicTestBase {

    /** Without premium the picker's source is the app's own service, which serves the app's basic playlists. */
    @Test
    public void localSourceListsTheAppsPlaylistsAndPlaysThem() {
        openPicker();
        assertTrue("connected to the local source", host.waitFor(20000, () -> music().getPlaybackState() != null
                && music().getCurrentSource() != null
                && MusicService.class.getName().equals(music().getCurrentSource().getComponentName().getClassName())));

        try { java.lang.reflect.Field f = com.norlato.music.MusicController.class.getDeclaredField("controller"); f.setAccessible(true);
        android.support.v4.media.session.MediaControllerCompat c = (android.support.v4.media.session.MediaControllerCompat) f.get(music());
        System.out.println("QUEUE " + c.getQueue() + " playing=" + music().isPlaying() + " tc=" + c.getTransportControls());
        } catch (Exception e) { throw new RuntimeException(e); }
        music().startPlayback();
        host.waitFor(2000, () -> false);
        System.out.println("STATE " + music().getPlaybackState());
        assertTrue("plays", host.waitFor(10000, () -> state(music()) == PlaybackStateCompat.STATE_PLAYING));
        assertEquals("Power", title(music()));
    }
}

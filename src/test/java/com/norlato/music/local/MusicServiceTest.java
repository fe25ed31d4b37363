/*
 * Checks the music picker without premium. It must connect MusicController to the app's own
 * MusicService and show the Power playlist. The test then browses MusicService directly through a
 * separate MediaBrowserCompat. Once connected, the browser subscribes to the service's root and
 * collects its children's titles, and exactly one title, Power, is expected.
 */
package com.norlato.music.local;

import android.content.ComponentName;
import android.support.v4.media.MediaBrowserCompat;

import com.norlato.music.MusicTestBase;
import com.norlato.pt.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest extends MusicTestBase {

    /**
     * Without premium the picker's source is the app's own service; browsed as MusicController
     * browses it, it lists the app's basic (not Feed.fm) playlists from PlaylistApi.
     */
    @Test
    public void withoutPremiumThePickerUsesTheLocalSourceWhichListsTheAppsPlaylists() {
        android.app.Activity picker = openPicker();
        // The source is matched by class name, so only the local MusicService passes, not a radio
        // service.
        assertTrue("connected to the local source", host.waitFor(20000, () -> music().getPlaybackState() != null
                && music().getCurrentSource() != null
                && MusicService.class.getName().equals(music().getCurrentSource().getComponentName().getClassName())));
        // describe collects the picker's visible texts, so the playlist must show on screen.
        assertTrue(AppHost.describe(picker).contains("Power"));

        List<String> titles = new ArrayList<>();
        // A one-element array lets the connection callback, built before the browser exists, reach
        // the browser it belongs to.
        MediaBrowserCompat[] browser = new MediaBrowserCompat[1];
        browser[0] = new MediaBrowserCompat(RuntimeEnvironment.getApplication(),
                new ComponentName(RuntimeEnvironment.getApplication(), MusicService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        // The subscription starts only in onConnected, since getRoot has no value
                        // before the browser connects.
                        browser[0].subscribe(browser[0].getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
                            @Override
                            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                                for (MediaBrowserCompat.MediaItem item : children) {
                                    // Titles arrive in the order the service lists its children,
                                    // which the string comparison below depends on.
                                    titles.add(String.valueOf(item.getDescription().getTitle()));
                                }
                            }
                        });
                    }
                }, null);
        browser[0].connect();
        // The first callback with any children ends the wait; its list must then be exactly
        // [Power].
        assertTrue("children loaded", host.waitFor(10000, () -> !titles.isEmpty()));
        assertEquals("[Power]", titles.toString());
        browser[0].disconnect();
    }
}

/*
 * Plays a session with the radio on for a premium user and follows the player's music annotation
 * through a first track, a skip and a pause. Each check walks the top activity's view tree to the
 * attached MusicAnnotation and reads its title view. runUntil repeats the check while the looper
 * runs, until the expected title or a changed text color shows.
 */
package com.norlato.music;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlato.api.domain.session.Session;
import com.norlato.pt.R;
import com.norlato.pt.ui.session.player.HostMediaSession;
import com.norlato.pt.ui.session.player.PlayerTestBase;
import com.norlato.pt.ui.session.player.annotation.MusicAnnotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicAnnotationTest extends PlayerTestBase {

    /**
     * A premium user's session plays its default radio station (Focus); the player's music
     * annotation shows the playing track, the next one after a skip, and dims when the music pauses.
     */
    @Test
    public void theAnnotationFollowsTheRadio() {
        MusicTestBase.enableRadio(host);
        host.buyPass();
        Session session = downloadedSession();
        play(session.getId());
        // Allows 60 seconds (times AppHost's patience factor) for the first title, longer than
        // later steps, because the session has to load and the radio connect first.
        host.runUntil(60000, a -> "Steady".equals(title(a)));
        assertEquals("Steady", title(host.top()));
        // The playing color is kept so the pause check can compare against it; any other color
        // counts as dimmed.
        int playingColor = titleView(host.top()).getCurrentTextColor();

        MusicController.getInstance().skipToNext();
        host.runUntil(20000, a -> "Core".equals(title(a)));
        assertEquals("Core", title(host.top()));

        MusicController.getInstance().pauseByUser();
        // titleView can be null while no annotation is attached, so it is checked before its color
        // is read.
        host.runUntil(20000, a -> titleView(a) != null && titleView(a).getCurrentTextColor() != playingColor);
        assertNotEquals(playingColor, titleView(host.top()).getCurrentTextColor());
    }

    private static String title(Activity activity) {
        TextView view = titleView(activity);
        // Returns null when no attached annotation or no title view is found.
        return view == null ? null : String.valueOf(view.getText());
    }

    private static TextView titleView(Activity activity) {
        View annotation = find(activity.getWindow().getDecorView());
        // The title view is looked up inside the annotation only, so another view with the same id
        // elsewhere in the window is never read.
        return annotation == null ? null : annotation.findViewById(R.id.music_annotation_title);
    }

    private static View find(View view) {
        // Only an attached annotation counts, so one left in a detached view is not read.
        if (view instanceof MusicAnnotation && view.isAttachedToWindow()) {
            return view;
        }
        // The search is depth-first in child order; for a plain View the loop condition fails at
        // once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

/*
 * Plays a fit-test session whose template asks for feedback after each move, answers the feedback
 * shown after the squat, and checks the squat's stored result and that the session moves on. The
 * answers are given by clicking the brutal radio, setting the rep wheel and tapping Next. The
 * checks then poll the backend store and the player's text.
 */
package com.norlato.pt.ui.session.player;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonObject;
import com.norlato.api.domain.session.Session;
import com.norlato.pt.AppHost;
import com.norlato.pt.R;
import com.norlato.pt.ui.common.NorlaToWheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * In-session feedback: a fit test whose timeline asks for each move's feedback pauses after the
 * squats; the difficulty and reps given there reach the backend as the squat's result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComponentFeedbackTest extends PlayerTestBase {

    @Test
    public void theFeedbackGivenAfterAMoveReachesTheBackend() {
        // The flag is set on the template before downloadedSession creates a session from it, so
        // the new session carries it.
        host.backend.store().setInSessionFeedback("t-fit-test", true);
        Session session = downloadedSession();
        play(session.getId());

        // Waits until the feedback's Next is both shown and enabled, so the clicks that follow are
        // taken.
        Activity player = host.runUntil(30000, a -> feedbackShown(a) && a.findViewById(R.id.next).isEnabled());
        assertTrue("the squat's feedback shows", feedbackShown(player)
                && AppHost.describe(player).contains("How many reps did you complete?"));
        player.findViewById(R.id.radio_brutal).performClick();
        ((NorlaToWheelView) player.findViewById(R.id.picker)).setSelectedItem(3);
        player.findViewById(R.id.next).performClick();

        // the squat's result carries the choices, and the session goes on to the rest
        host.runUntil(30000, a -> squat(session).has("difficulty") && squat(session).get("difficulty").getAsInt() == 1);
        // The brutal choice is stored as difficulty 1, and the wheel's item 3 as 3 reps.
        assertEquals(1, squat(session).get("difficulty").getAsInt());
        assertEquals(3, squat(session).get("reps").getAsInt());
        // Once Next is taken, the feedback view must be gone and the rest after the squat must
        // show.
        Activity rest = host.runUntil(30000, a -> !feedbackShown(a) && AppHost.describe(a).contains("Rest"));
        assertTrue("the rest follows", !feedbackShown(rest) && AppHost.describe(rest).contains("Rest"));
    }

    private static boolean feedbackShown(Activity activity) {
        View next = activity.findViewById(R.id.next);
        // True only for the player screen with its Next on screen; other activities lack the view,
        // hence the null check. isShown also requires every ancestor to be visible.
        return activity instanceof SessionActivity && next != null && next.isShown();
    }

    private JsonObject squat(Session session) {
        // Component 0 of the stored session is the squat, the first move of the fit test.
        return host.backend.store().sessions.get(session.getId()).getAsJsonArray("components").get(0).getAsJsonObject();
    }
}

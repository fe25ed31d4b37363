package com.norlato.pt.ui.session.groupfeedback;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.norlato.api.domain.session.Session;
import com.norlato.pt.R;
import com.norlato.pt.ui.session.player.HostMediaSession;
import com.norlato.pt.ui.session.player.PlayerTestBase;
import com.norlato.pt.ui.session.summary.SessionReportActivity;
import com.norlato.state.UserSavedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Post-session feedback: with feedback during the session switched off, a finished session asks
 * for the difficulty of its moves together; what is given reaches the backend, then the report
 * opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoveGroupFeedbackTest extends PlayerTestBase {

    @Test
    public void theMovesRatedAfterTheSessionReachTheBackend() {
        UserSavedState.setFeedbackEnabled(false);
        Session session = downloadedSession();
        play(session.getId());

        host.runUntil(90000, a -> ready(host.find(MoveGroupFeedbackActivity.class)));
        Activity feedback = host.find(MoveGroupFeedbackActivity.class);
        assertTrue("the moves' feedback opens after the session", ready(feedback));
        // the first row is the squat; the push-up and plank keep the normal difficulty
        RecyclerView list = feedback.findViewById(R.id.move_group_feedback_list);
        assertTrue("the row's slide-in is over", list.findViewHolderForAdapterPosition(0).isRecyclable());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.radio_brutal).performClick();
        feedback.findViewById(R.id.move_group_feedback_done).performClick();

        assertTrue("the report follows", host.runUntil(30000, a -> a instanceof SessionReportActivity) instanceof SessionReportActivity);
        host.runUntil(30000, a -> component(session, 4).has("difficulty"));
        assertEquals(1, component(session, 0).get("difficulty").getAsInt());
        assertEquals(5, component(session, 2).get("difficulty").getAsInt());
        assertEquals(5, component(session, 4).get("difficulty").getAsInt());
    }

    /** Done is on and the list has placed its first row (a changed row's old copy, fading out, takes no pick). */
    private static boolean ready(Activity feedback) {
        if (feedback == null || !feedback.findViewById(R.id.move_group_feedback_done).isEnabled()) {
            return false;
        }
        RecyclerView list = feedback.findViewById(R.id.move_group_feedback_list);
        return !list.hasPendingAdapterUpdates() && list.findViewHolderForAdapterPosition(0) != null;
    }

    private JsonObject component(Session session, int index) {
        return host.backend.store().sessions.get(session.getId()).getAsJsonArray("components").get(index).getAsJsonObject();
    }
}

package com.norlato.pt.ui.session.shared;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.norlato.api.domain.session.Session;
import com.norlato.pt.AppHost;
import com.norlato.pt.R;
import com.norlato.pt.ui.session.preview.FreestyleSessionPreviewFragment;
import com.norlato.pt.ui.session.preview.PreviewTestBase;
import com.norlato.pt.ui.session.preview.SessionPreviewActivity;
import com.norlato.state.UserSavedState;
import com.norlato.tasks.misc.ShortUrlTask;
import com.norlato.tasks.template.CreateSessionFromTemplateTask;
import com.norlato.utils.ShareUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a session (short URL in a send intent) and opening a shared session's web link. */
@RunWith(RobolectricTestRunner.class)
public class SharedSessionTest extends PreviewTestBase {

    @Test
    public void shareProducesTheShortUrlInASendIntent() {
        Session session = (Session) run(new CreateSessionFromTemplateTask("t-cardio-blast"));
        String shortUrl = (String) run(new ShortUrlTask(session.getWebUrl()));
        assertTrue(shortUrl, shortUrl.startsWith(host.backend.getBaseUrl() + "/s/"));
        // as the session screens do, from their activity
        Activity screen = Robolectric.setupActivity(Activity.class);
        ShareUtils.shareSession(screen, session, shortUrl);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(shortUrl));
    }

    /** Opens the session's web link (…/sessions/<id>?token=<t>) as the browser hands it to the app. */
    private Activity openShared(Session session) {
        return host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(session.getWebUrl()))
                .setClass(RuntimeEnvironment.getApplication(), SharedSessionActivity.class));
    }

    @Test
    public void aSharedLinkOpensTheSharedSession() {
        Session session = (Session) run(new CreateSessionFromTemplateTask("t-quick-strength"));
        Activity shared = openShared(session);
        host.runUntil(20000, activity -> AppHost.describe(shared).contains("Quick Strength"));
        String screen = AppHost.describe(shared);
        assertTrue(screen, screen.contains("Demo User shared a workout") && screen.contains("Quick Strength"));
    }

    /**
     * "Do this workout" on a shared template session: the button is wired once the header image has
     * come from the asset host; the user's own session of it is still open, so "start anyway" makes
     * a new one from the template and its preview opens.
     */
    @Test
    public void doThisWorkoutLeadsToAPreview() {
        // the demo user's onboarding on this device is done
        UserSavedState.setOnboardingComplete(true);
        Session session = (Session) run(new CreateSessionFromTemplateTask("t-quick-strength"));
        Activity shared = openShared(session);
        View action = shared.findViewById(R.id.shared_session_action);
        host.runUntil(20000, activity -> action.hasOnClickListeners());
        assertTrue(AppHost.describe(shared), action.hasOnClickListeners());
        action.performClick();
        host.runUntil(20000, activity -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the app opens home (a new task) and the current session's preview over it
        host.runUntil(20000, activity -> previewOf(host.find(SessionPreviewActivity.class)) instanceof FreestyleSessionPreviewFragment);
        Activity preview = host.find(SessionPreviewActivity.class);
        assertTrue("no preview", previewOf(preview) instanceof FreestyleSessionPreviewFragment);
        closeFirstTimePrompt();
        host.runUntil(20000, activity -> AppHost.describe(preview).contains("Quick Strength"));
        assertTrue(AppHost.describe(preview), AppHost.describe(preview).contains("Quick Strength"));
    }
}

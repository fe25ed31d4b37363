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
import com.norlato.pt.ui.session.summary.SessionReportActivity;
import com.norlato.state.UserSavedState;
import com.norlato.tasks.template.CreateSessionFromTemplateTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Sharing a session from its report (short link in a send intent) and opening a shared session's web link. */
@RunWith(RobolectricTestRunner.class)
public class SharedSessionTest extends PreviewTestBase {

    /** Opens the web link as a browser hands it to Android, which resolves it by the app's manifest. */
    private Activity openShared(String link) {
        return host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE));
    }

    /** Taps Share on the session's report and returns the send intent the app offers in its chooser (another app's screen). */
    private Intent shareFromTheReport(Session session) {
        Activity report = host.launch(new Intent(RuntimeEnvironment.getApplication(), SessionReportActivity.class)
                .putExtra("SESSION_ID", session.getId()));
        host.runUntil(30000, activity -> AppHost.describe(report).contains(session.getName()));
        report.findViewById(R.id.session_report_action).performClick();
        Activity chooser = host.runUntil(20000, activity -> activity instanceof AppHost.OtherApp);
        assertTrue("the chooser opens", chooser instanceof AppHost.OtherApp);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getIntent().getAction());
        return chooser.getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The browser's part: it opens the short link, which redirects to the session's web link. */
    private static String browse(String shortLink) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(shortLink).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        return page.getHeaderField("Location");
    }

    @Test
    public void theLinkFromTheReportsShareOpensTheSharedSession() throws Exception {
        Session session = (Session) run(new CreateSessionFromTemplateTask("t-quick-strength"));
        Intent send = shareFromTheReport(session);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        String shortLink = text.substring(text.lastIndexOf('\n') + 1);
        assertTrue(shortLink, shortLink.startsWith(host.backend.getBaseUrl() + "/s/"));

        Activity shared = openShared(browse(shortLink));
        assertTrue(AppHost.describe(shared), shared instanceof SharedSessionActivity);
        host.runUntil(20000, activity -> AppHost.describe(shared).contains("Quick Strength"));
        String screen = AppHost.describe(shared);
        assertTrue(screen, screen.contains("Demo User shared a workout") && screen.contains("Quick Strength"));
    }

    /** A shared session whose template the backend no longer has shows the error view to retry from. */
    @Test
    public void aSharedSessionWhoseTemplateIsGoneShowsTheErrorView() {
        Session session = (Session) run(new CreateSessionFromTemplateTask("t-quick-strength"));
        host.backend.store().removeTemplate("t-quick-strength");
        Activity shared = openShared(session.getWebUrl());
        View error = shared.findViewById(R.id.shared_session_error);
        host.runUntil(20000, activity -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, error.getVisibility());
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
        Activity shared = openShared(session.getWebUrl());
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

package com.norlato.pt.ui.session.shared;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.norlato.api.domain.session.Session;
import com.norlato.pt.AppHost;
import com.norlato.pt.ui.session.preview.PreviewTestBase;
import com.norlato.tasks.misc.ShortUrlTask;
import com.norlato.tasks.template.CreateSessionFromTemplateTask;
import com.norlato.utils.ShareUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    @Test
    public void aSharedLinkOpensTheSharedSession() {
        Session session = (Session) run(new CreateSessionFromTemplateTask("t-quick-strength"));
        Activity shared = host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(session.getWebUrl()))
                .setClass(RuntimeEnvironment.getApplication(), SharedSessionActivity.class));
        host.runUntil(20000, activity -> AppHost.describe(shared).contains("Quick Strength"));
        String screen = AppHost.describe(shared);
        assertTrue(screen, screen.contains("Demo User shared a workout") && screen.contains("Quick Strength"));
    }
}

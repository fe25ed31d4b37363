/*
 * Opens a template's freestyle preview and closes the first-time prompt. It then runs until the
 * preview's action view carries the start-session accessibility text, which marks the media as
 * downloaded. Finally it checks that the download manager counted at least one completed transfer
 * and that the action button is on screen.
 */
package com.norlato.pt.ui.session.preview;

import android.app.Activity;
import android.view.View;

import com.norlato.pt.HostDownloadManager;
import com.norlato.pt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The preview downloads the session's media from the backend's asset host (the host's
 * DownloadManager does the transfer) and offers Start, or reports a download whose MD5 is wrong.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionDownloadTest extends PreviewTestBase {

    /**
     * Reads the content description rather than any text; String.valueOf turns a missing
     * description into "null", which never equals the start string.
     */
    private static String action(Activity preview) {
        CharSequence text = preview.findViewById(R.id.session_preview_action).getContentDescription();
        return String.valueOf(text);
    }

    @Test
    public void downloadsCompleteAndThePreviewOffersStart() {
        Activity preview = openPreview("/templates/t-quick-strength", FreestyleSessionPreviewFragment.class);
        closeFirstTimePrompt();
        String start = preview.getString(R.string.accessibility_session_preview_start_session);
        // runUntil's result is not checked here; the assertEquals that follows is what fails if 40
        // s pass without the start label.
        host.runUntil(40000, activity -> start.equals(action(preview)));
        assertEquals(start, action(preview));
        assertTrue(HostDownloadManager.completed.get() > 0);
        View button = preview.findViewById(R.id.session_preview_action);
        assertTrue(button.isShown());
    }
}

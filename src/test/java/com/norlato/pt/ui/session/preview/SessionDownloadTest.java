package com.norlato.pt.ui.session.preview;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;

import com.norlato.pt.HostDownloadManager;
import com.norlato.pt.R;
import com.norlato.state.UserSavedState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The preview downloads the session's media from the backend's asset host (the host's
 * DownloadManager does the transfer) and offers Start, or reports a download whose MD5 is wrong.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDownloadManager.class)
public class SessionDownloadTest extends PreviewTestBase {

    @Before
    public void deviceReady() {
        // the device's external storage, with room for the media
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        // on Wi-Fi, so no Wi-Fi-only prompt comes up
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the first preview shows the remove-feedback takeover instead of downloading
        UserSavedState.setRemoveFeedbackTakeoverShown(true);
    }

    private static String action(Activity preview) {
        CharSequence text = preview.findViewById(R.id.session_preview_action).getContentDescription();
        return String.valueOf(text);
    }

    @Test
    public void downloadsCompleteAndThePreviewOffersStart() {
        Activity preview = openPreview("/templates/t-quick-strength", FreestyleSessionPreviewFragment.class);
        String start = preview.getString(R.string.accessibility_session_preview_start_session);
        host.runUntil(40000, activity -> start.equals(action(preview)));
        assertEquals(start, action(preview));
        assertTrue(HostDownloadManager.completed.get() > 0);
        View button = preview.findViewById(R.id.session_preview_action);
        assertTrue(button.isShown());
    }
}

package com.norlato.pt.ui.session.preview;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.norlato.pt.AppHost;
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
import static org.junit.Assert.assertNotNull;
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

    /**
     * A download whose MD5 doesn't match the asset host's is reported with the download error
     * dialog. The last asset's check and the session state its progress asks for race in the app
     * (see the report): the main thread is held while the downloads run, so each completion's
     * result is queued before that state comes back, as on an unloaded device.
     */
    @Test
    public void aBadChecksumIsReported() {
        int before = HostDownloadManager.completed.get();
        HostDownloadManager.corruptNext = true;
        Activity preview = openPreview("/templates/t-quick-strength", FreestyleSessionPreviewFragment.class);
        host.runUntil(30000, activity -> HostDownloadManager.completed.get() > before);
        int assets = ((BaseSessionPreviewFragment) previewOf(preview)).getSession().getAssetsState().getAssetCount();
        holdMainUntil(30000, () -> HostDownloadManager.completed.get() - before >= assets);
        holdMainUntil(3000, () -> false);
        host.runUntil(30000, activity -> errorDialog(preview) != null);
        DialogFragment dialog = errorDialog(preview);
        assertNotNull("the mismatch is reported", dialog);
        TextView message = dialog.getDialog().findViewById(android.R.id.message);
        assertEquals(preview.getString(R.string.session_preview_download_network_error, "Demo User"), String.valueOf(message.getText()));
    }

    private DialogFragment errorDialog(Activity preview) {
        return (DialogFragment) previewOf(preview).getFragmentManager().findFragmentByTag("ERROR_DIALOG");
    }

    /** Lets background work run, without running the main looper, until the condition holds or the time is up. */
    private static void holdMainUntil(long timeoutMs, java.util.function.BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + timeoutMs; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}

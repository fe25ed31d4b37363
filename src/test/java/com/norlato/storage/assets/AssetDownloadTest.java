/*
 * Prepares a session the way a preview would, through download(), then waits for AssetsManager to
 * report through the shared listener and checks the assets on disk. download() returns the
 * resolved SessionAssetProgress while prepareAssetsAsync goes on filling it, so the tests poll
 * that object and the failure slot with await. The first test expects every asset CACHED with a
 * non-empty file. The second sets HostDownloadManager.corruptNext so a download is damaged. It
 * then expects an Md5MismatchException, no ready flag, and one asset left PENDING_LOAD with its
 * file deleted. Both remove the listener in finally.
 */
package com.norlato.storage.assets;


import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.assets.AssetInfo;
import com.norlato.api.domain.session.assets.CachedAssetStatus;
import com.norlato.api.domain.session.assets.SessionAssetProgress;
import com.norlato.api.domain.session.timeline.SessionTimeline;
import com.norlato.pt.HostDownloadManager;
import com.norlato.state.JobsTestBase;
import com.norlato.state.ProgramManager;
import com.norlato.storage.assets.exceptions.Md5MismatchException;
import com.norlato.tasks.sessions.ComponentList;
import com.norlato.tasks.sessions.SessionComponentsTask;
import com.norlato.tasks.sessions.TimelineTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * AssetsManager resolves a session's media against the asset host, downloads them through
 * DownloadManager (the host's part is done by HostDownloadManager) and checks each file's MD5.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetDownloadTest extends JobsTestBase {

    /**
     * The listener's callbacks may come from another thread than the test's await, so each result
     * is held in an AtomicReference; only the last call of each kind is kept.
     */
    private final AtomicReference<SessionAssetProgress> loaded = new AtomicReference<>();
    private final AtomicReference<Exception> failed = new AtomicReference<>();

    private final AssetsManager.AssetsListener listener = new AssetsManager.AssetsListener() {
        @Override
        public void onAssetsLoaded(String sessionName, SessionAssetProgress sessionAssetsState) {
            loaded.set(sessionAssetsState);
        }

        @Override
        public void onAssetsFailed(String sessionName, Exception e) {
            failed.set(e);
        }
    };

    /** As the session preview does: components, timeline, the assets' state, then the download. */
    private SessionAssetProgress download() {
        signInDemo();
        Session session = enrolAndLoadSession();
        // The components must be set first, since the timeline request on the next line is built
        // from session.getComponents().
        session.setComponents(((ComponentList) run(new SessionComponentsTask(session, SessionComponent.INTERACTIVE_TYPES))).components);
        session.setSessionTimeline((SessionTimeline) run(new TimelineTask(session.getId(), session.getComponents(),
                ProgramManager.getInstance().getVideoQuality().getValue())));
        AssetsManager.getInstance().addListener(listener);
        AssetsManager.getInstance().loadAssets(session);
        await("assets not resolved", () -> loaded.get() != null || failed.get() != null);
        // A failure while resolving ends the test here, before any download is started.
        assertNull(failed.get());
        // The resolved state is stored on the session, because prepareAssetsAsync is given only
        // the session and a null second argument.
        session.setAssetsState(loaded.get());
        AssetsManager.getInstance().prepareAssetsAsync(session, null);
        return loaded.get();
    }

    @Test
    public void sessionMediaAreDownloadedCachedAndVerified() {
        try {
            SessionAssetProgress progress = download();
            // The ready flag is set once every asset is cached and has passed the MD5 check.
            await("assets not cached and verified", () -> progress.isWasNotificationShown() || failed.get() != null);
            assertNull(failed.get());
            for (AssetInfo asset : progress.getAssetInfos()) {
                assertEquals(CachedAssetStatus.CACHED, asset.getStatus());
                assertTrue(new File(asset.getFilePath()).length() > 0);
            }
        } finally {
            AssetsManager.getInstance().removeListener(listener);
        }
    }

    @Test
    public void corruptedDownloadFailsTheMd5CheckAndIsDeleted() {
        try {
            // Set before download() so that the first file the host serves is damaged.
            HostDownloadManager.corruptNext = true;
            SessionAssetProgress progress = download();

            await("no failure reported", () -> failed.get() != null);
            assertTrue(String.valueOf(failed.get()), failed.get() instanceof Md5MismatchException);
            assertFalse(progress.isWasNotificationShown());
            AssetInfo corrupted = progress.getAssetInfos().stream()
                    .filter(a -> a.getStatus() == CachedAssetStatus.PENDING_LOAD).findFirst().orElse(null);
            // The damaged file must be gone, so a later preparation downloads it again rather than
            // reusing bad bytes.
            assertFalse(new File(corrupted.getFilePath()).exists());
        } finally {
            AssetsManager.getInstance().removeListener(listener);
        }
    }
}

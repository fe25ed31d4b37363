/*
 * Recomputes whether all of a session's assets are resolved and stores that flag on the session.
 * It returns the session's own SessionAssetProgress as the task result, or null when the session
 * has none, after logging an error.
 */
package com.norlato.storage.assets;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.assets.SessionAssetProgress;
import com.norlato.core.logging.Logger;
import com.norlato.tasks.CacheableTask;

class UpdateAssetsStateTask extends CacheableTask {

    private static final String TAG = "UpdateAssetsStateTask";

    private final Session session;

    @Override
    protected Object execute() {
        return updateAssetsState();
    }

    UpdateAssetsStateTask(Session session) {
        super(SessionAssetProgress.class);
        this.session = session;
    }

    /**
     * The flag is written only when a progress object exists; with none, the session's
     * media-loaded flag keeps its previous value.
     */
    protected SessionAssetProgress updateAssetsState() {
        SessionAssetProgress assetsState = session.getAssetsState();

        if (assetsState == null) {
            Logger.error(TAG, "Can't updateAssetsState when SessionAssetsState is null");
        } else {
            // allResolved drives the flag, while the debug line also logs counts, the loaded
            // fraction and the bytes still to download.
            boolean allLoaded = assetsState.allResolved();

            session.setMediaLoaded(allLoaded);

            Logger.debug(TAG, "Session[%s][%s] allLoaded[%s] videos count=%d, loaded=%d, percentage=%f, total bytes =%d",
                    session.getId(),
                    session.getName(),
                    allLoaded,
                    assetsState.getAssetCount(),
                    assetsState.getReadyAssetCount(),
                    assetsState.getLoadedFraction(),
                    assetsState.getBytesToDownload());
        }
        return assetsState;
    }

    @Override
    protected String getName() {
        return String.format("Updating assets state for session[%s][%s]", session.getId(), session.getName());
    }
}

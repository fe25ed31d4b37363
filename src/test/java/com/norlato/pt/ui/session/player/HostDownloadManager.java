package com.norlato.pt.ui.session.player;

import android.app.DownloadManager;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system download manager's part of a download, as the host does it: each enqueued request
 * runs, is fetched from the backend's asset host into its destination file, and ends with
 * ACTION_DOWNLOAD_COMPLETE.
 */
@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {

    private static final ExecutorService downloads = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "host-downloads");
        t.setDaemon(true);
        return t;
    });

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest shadow = shadowOf(request);
        shadow.setStatus(DownloadManager.STATUS_RUNNING);
        downloads.execute(() -> complete(id, shadow));
        return id;
    }

    private static void complete(long id, ShadowRequest request) {
        int status = DownloadManager.STATUS_SUCCESSFUL;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            File file = new File(request.getDestination().getPath());
            file.getParentFile().mkdirs();
            long size = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; size += n) {
                    out.write(buffer, 0, n);
                }
            }
            request.setTotalSize(size);
            request.setBytesSoFar(size);
        } catch (Exception e) {
            status = DownloadManager.STATUS_FAILED;
        }
        request.setStatus(status);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

}

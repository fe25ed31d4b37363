/*
 * Makes an enqueued download actually run instead of only being recorded. enqueue registers the
 * request with Robolectric's shadow, marks it running and hands it to a daemon thread. That thread
 * fetches the URL over HttpURLConnection, writes the bytes to the request's destination, and
 * records the size and a final status. It then counts the completion and broadcasts
 * ACTION_DOWNLOAD_COMPLETE with the id. The static corruptNext flag is used up by one enqueue, and
 * completed lets a test wait until downloads have ended.
 */
package com.norlato.pt;

import android.app.DownloadManager;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's DownloadManager, for every run (robolectric.properties): Robolectric's records
 * requests and downloads nothing. Here each enqueued request runs: it
 * fetches the URL (the backend replacement's asset host) into the requested destination, marks
 * the download successful and sends ACTION_DOWNLOAD_COMPLETE, as Android's download service would.
 */
@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {

    /** When set, the next download is stored with one byte changed, as a corrupted transfer would. */
    public static volatile boolean corruptNext;

    /** Downloads completed so far. */
    public static final AtomicInteger completed = new AtomicInteger();

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        // super.enqueue assigns the id and keeps the request, so later queries through the shadow
        // see it.
        long id = super.enqueue(request);
        ShadowRequest shadow = Shadow.extract(request);
        shadow.setStatus(DownloadManager.STATUS_RUNNING);
        // The flag is read and cleared here, on the caller's thread, so the corruption belongs to
        // this request and not to whichever download thread happens to start first.
        boolean corrupt = corruptNext;
        corruptNext = false;
        Thread download = new Thread(() -> run(id, shadow, corrupt), "host-download-" + id);
        // A daemon thread does not keep the test JVM alive if a fetch is still hanging when the
        // run ends.
        download.setDaemon(true);
        download.start();
        return id;
    }

    private static void run(long id, ShadowRequest request, boolean corrupt) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            for (android.util.Pair<String, String> header : request.getRequestHeaders()) {
                connection.setRequestProperty(header.first, header.second);
            }
            byte[] bytes;
            try (InputStream in = connection.getInputStream()) {
                bytes = in.readAllBytes();
            }
            // XOR with 0x55 always changes the byte. For a 10-byte body, index 5 is altered; an
            // empty body is written unchanged because it has no byte to alter.
            if (corrupt && bytes.length > 0) {
                bytes[bytes.length / 2] ^= 0x55;
            }
            File file = new File(request.getDestination().getPath());
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
            request.setTotalSize(bytes.length);
            request.setBytesSoFar(bytes.length);
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (Exception e) {
            request.setStatus(DownloadManager.STATUS_FAILED);
        }
        // The counter is incremented before the broadcast, so a receiver that reads it already
        // sees this download included.
        completed.incrementAndGet();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }
}

/*
 * Feeds MediaFileValidator.isPlayableMediaFile files built in a TemporaryFolder: copies of
 * resources under /backend/, a hand-made HTML page, a six-byte prefix of a real MP4, an empty file
 * and a path never created. Only the two MP4 fixtures must pass. The tests run under Robolectric
 * with CoreApplication as the application.
 */
package com.norlato.storage.assets;

import com.norlato.core.CoreApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The check PrepareAssetTask runs on a cached download before using it: only a file that starts
 * as an MP4 counts as playable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreApplication.class)
public class MediaFileValidatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A file with the bytes of a fixture the backend replacement's asset host serves. */
    private File fixture(String path) throws IOException {
        File file = folder.newFile();
        // A missing resource gives null from getResourceAsStream, and the test then fails with a
        // NullPointerException on readAllBytes.
        try (InputStream in = getClass().getResourceAsStream("/backend/" + path)) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        return file;
    }

    @Test
    public void downloadedMp4IsPlayable() throws Exception {
        assertTrue(MediaFileValidator.isPlayableMediaFile(fixture("media/squat.mp4")));
        assertTrue(MediaFileValidator.isPlayableMediaFile(fixture("media/coach_squat.mp4")));
    }

    @Test
    public void fileThatIsNotAnMp4IsRefused() throws Exception {
        // An image served where a video was expected, and an error page saved as the video.
        assertFalse(MediaFileValidator.isPlayableMediaFile(fixture("images/avatar.png")));
        File errorPage = folder.newFile("squat.mp4");
        // The .mp4 name alone must not make the file count; only its bytes are judged.
        Files.write(errorPage.toPath(), "<html><body>404 Not Found</body></html>".getBytes("UTF-8"));
        assertFalse(MediaFileValidator.isPlayableMediaFile(errorPage));
    }

    @Test
    public void truncatedEmptyOrMissingFileIsRefused() throws Exception {
        byte[] mp4 = Files.readAllBytes(fixture("media/squat.mp4").toPath());
        File truncated = folder.newFile();
        // Keeps only the first 6 bytes of the valid file, so a correct start that is too short
        // must still be refused.
        Files.write(truncated.toPath(), Arrays.copyOf(mp4, 6));
        assertFalse(MediaFileValidator.isPlayableMediaFile(truncated));
        assertFalse(MediaFileValidator.isPlayableMediaFile(folder.newFile()));
        // The File is never created on disk, so the check must cope with a missing path and return
        // false rather than throw.
        assertFalse(MediaFileValidator.isPlayableMediaFile(new File(folder.getRoot(), "never-downloaded.mp4")));
    }
}

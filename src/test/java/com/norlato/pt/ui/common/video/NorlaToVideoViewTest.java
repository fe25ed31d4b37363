/*
 * Tests NorlaToVideoView playing videos from the backend replacement's asset host: prepare and
 * play to the end, pause and resume by tap, carrying the position through saved state, and an
 * image reported as an asset error. Listener events are recorded with the clock time they ran at.
 * runUntil advances the main looper and Robolectric's clock in 10 ms steps, while real sleeps let
 * the player thread keep up. Tests compare event order exactly and durations within 250 ms.
 */
package com.norlato.pt.ui.common.video;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.norlato.backend.BackendServer;
import com.norlato.player.exception.AssetException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The session video view as the screens use it (setUri, play on prepared, pause, taps), playing a
 * fixture MP4 from the backend replacement's asset host. Robolectric gives a TextureView no
 * surface, so the tests hand the view's texture listener one, as the system does once the view is
 * drawn. The player runs on its own thread against Robolectric's clock, which the tests advance.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlaybackTestApplication.class)
public class NorlaToVideoViewTest {

    /**
     * The support libraries' R classes, which their views (the play button is a
     * FloatingActionButton) load at run time; naming them here has /work/tools/jt compile them too.
     */
    @SuppressWarnings("unused")
    private static final Class<?>[] LIBRARY_R = {android.support.design.R.class, android.support.v7.appcompat.R.class};

    /**
     * A new backend for each test, stopped in tearDown.
     */
    private BackendServer server;
    private Activity activity;
    /**
     * events and times are parallel lists: times.get(i) is when events.get(i) ran. They are
     * synchronized lists, and code that iterates over them locks events.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<Long> times = Collections.synchronizedList(new ArrayList<>());
    private final List<Exception> errors = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        // A bare activity set up to resumed, used only as a container for the view.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private NorlaToVideoView addVideoView() {
        NorlaToVideoView videoView = new NorlaToVideoView(activity);
        videoView.setId(View.generateViewId());
        // The 640x360 layout matches the size the test surface reports.
        activity.setContentView(videoView, new ViewGroup.LayoutParams(640, 360));
        videoView.setOnPreparedListener(() -> event("prepared"));
        videoView.setOnCompletionListener(() -> event("completion"));
        videoView.setOnErrorListener(e -> {
            errors.add(e);
            event("error");
        });
        videoView.setOnPlayPauseListener(new NorlaToVideoView.PlayPauseListener() {
            @Override
            public void onPlay() {
                event("play");
            }

            @Override
            public void onPause() {
                event("pause");
            }
        });
        return videoView;
    }

    /** Records an event with the clock time it happened at. */
    private void event(String name) {
        events.add(name);
        times.add(SystemClock.uptimeMillis());
    }

    /** The clock time of the n-th (from 1) occurrence of the event. */
    private long timeOf(String name, int n) {
        synchronized (events) {
            for (int i = 0; i < events.size(); i++) {
                // Counts down matches, so n = 2 skips the first occurrence and returns the second
                // one's time.
                if (events.get(i).equals(name) && --n == 0) {
                    return times.get(i);
                }
            }
        }
        throw new AssertionError(name + " not seen: " + events);
    }

    private static TextureView textureOf(NorlaToVideoView videoView) {
        // The view's first child is taken as its TextureView.
        return (TextureView) videoView.getChildAt(0);
    }

    private static void surfaceAvailable(NorlaToVideoView videoView) {
        // Calls the view's listener as the system would once the view is drawn, with a new
        // SurfaceTexture each time.
        textureOf(videoView).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
    }

    private static void surfaceDestroyed(NorlaToVideoView videoView) {
        textureOf(videoView).getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
    }

    /** Advances the main looper and the clock in 10 ms steps until the condition holds or maxMs of clock time passed. */
    private static boolean runUntil(BooleanSupplier condition, long maxMs) throws InterruptedException {
        // Each step advances the looper clock 10 ms, then sleeps 10 ms of real time so the player
        // thread can catch up. For example, maxMs 3000 allows up to 300 steps.
        for (long t = 0; t < maxMs && !condition.getAsBoolean(); t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // A final idle runs tasks already due, so the last check sees them.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    private static void run(long ms) throws InterruptedException {
        // The condition never holds, so this always advances the full ms.
        runUntil(() -> false, ms);
    }

    private long count(String event) {
        synchronized (events) {
            return events.stream().filter(event::equals).count();
        }
    }

    /**
     * Clock times agree within a few player ticks: events are stamped when the main looper runs
     * them, and the player thread may lag the clock steps a little under load.
     */
    private static void assertAbout(long expectedMs, long actualMs) {
        // A tolerance of 250 ms either way.
        assertTrue("expected about " + expectedMs + " ms, was " + actualMs, Math.abs(actualMs - expectedMs) <= 250);
    }

    @Test
    public void playsTheAssetHostVideoToItsEnd() throws Exception {
        NorlaToVideoView videoView = addVideoView();
        // The fixture's length as the backend reports it, the reference for when completion should
        // come.
        long durationMs = server.mediaDurationMs("squat");

        // As ComponentPreviewActivity does: set the uri and play; the view loads once it has a surface.
        videoView.setUri(Uri.parse(server.assetUrl("squat")));
        videoView.play();
        surfaceAvailable(videoView);
        // The texture stays hidden until the video size read from the file is known.
        assertEquals(View.INVISIBLE, textureOf(videoView).getVisibility());

        // The clock is allowed up to 3 s to prepare.
        assertTrue(runUntil(() -> count("prepared") == 1, 3000));
        assertEquals(View.VISIBLE, textureOf(videoView).getVisibility());
        assertTrue(videoView.isPlaying());

        assertTrue(runUntil(() -> count("completion") == 1, durationMs + 1000));
        // Playing starts at prepared, so completion should come one duration later.
        assertAbout(durationMs, timeOf("completion", 1) - timeOf("prepared", 1));
        assertFalse(videoView.isPlaying());
        // The exact list also shows that play() called from code produced no play event.
        assertEquals(List.of("prepared", "completion"), events);
        videoView.destroy();
    }

    @Test
    public void tapPausesAndAnotherTapResumesWhereItStopped() throws Exception {
        NorlaToVideoView videoView = addVideoView();
        long durationMs = server.mediaDurationMs("pushup");
        videoView.setUri(Uri.parse(server.assetUrl("pushup")));
        videoView.play();
        surfaceAvailable(videoView);
        assertTrue(runUntil(() -> count("prepared") == 1, 3000));
        // Plays 800 ms before the tap.
        run(800);

        // A tap on the view pauses it and fires onPause.
        videoView.performClick();
        assertFalse(videoView.isPlaying());
        // Paused: waiting past the whole duration does not finish the video.
        run(durationMs + 200);
        assertEquals(0, count("completion"));
        // Code cannot restart a video the user paused; only another tap does.
        videoView.play();
        run(100);
        assertFalse(videoView.isPlaying());

        videoView.performClick();
        assertTrue(videoView.isPlaying());
        assertTrue(runUntil(() -> count("completion") == 1, durationMs + 1000));
        assertEquals(List.of("prepared", "pause", "play", "completion"), events);
        long playedBeforePause = timeOf("pause", 1) - timeOf("prepared", 1);
        // The resume continues from where the pause stopped. For example, with a 3000 ms video
        // paused after 800 ms, completion comes about 2200 ms after the second tap.
        assertAbout(durationMs - playedBeforePause, timeOf("completion", 1) - timeOf("play", 1));
        videoView.destroy();
    }

    @Test
    public void restoredViewSeeksToTheSavedPosition() throws Exception {
        NorlaToVideoView videoView = addVideoView();
        long durationMs = server.mediaDurationMs("lunge");
        videoView.setUri(Uri.parse(server.assetUrl("lunge")));
        videoView.play();
        surfaceAvailable(videoView);
        assertTrue(runUntil(() -> count("prepared") == 1, 3000));
        run(800);
        videoView.pause();
        // Clock time from prepared to now, about the 800 ms of play.
        long played = SystemClock.uptimeMillis() - timeOf("prepared", 1);

        // The view's saved state carries the position into a new view (after a configuration
        // change, say), which seeks there, less 50 ms, once its surface is available.
        SparseArray<Parcelable> state = new SparseArray<>();
        videoView.saveHierarchyState(state);
        // The old view loses its surface, as when a screen is torn down.
        surfaceDestroyed(videoView);
        NorlaToVideoView restored = addVideoView();
        // The same id lets restoreHierarchyState find the state the old view saved under that id.
        restored.setId(videoView.getId());
        restored.restoreHierarchyState(state);
        restored.setUri(Uri.parse(server.assetUrl("lunge")));
        surfaceAvailable(restored);
        assertTrue(runUntil(() -> count("prepared") == 2, 3000));
        // A restored view waits for play() rather than starting by itself.
        assertFalse(restored.isPlaying());

        long resumedAt = SystemClock.uptimeMillis();
        restored.play();
        assertTrue(runUntil(() -> count("completion") == 1, durationMs + 1000));
        // For example, with a 3000 ms video and 800 ms played, the view seeks to 750 ms, so
        // completion comes about 2250 ms after resume.
        assertAbout(durationMs - (played - 50), timeOf("completion", 1) - resumedAt);
        restored.destroy();
    }

    @Test
    public void imageServedAsTheVideoIsReportedAsAnAssetError() throws Exception {
        NorlaToVideoView videoView = addVideoView();
        // The avatar asset is an image served at a video URL.
        videoView.setUri(Uri.parse(server.assetUrl("avatar")));
        videoView.play();
        surfaceAvailable(videoView);

        assertTrue(runUntil(() -> count("error") == 1, 3000));
        assertTrue(errors.get(0) instanceof AssetException);
        run(200);
        // After the error, 200 ms more produce no prepared or completion event.
        assertEquals(List.of("error"), events);
        assertFalse(videoView.isPlaying());
        videoView.destroy();
    }
}

/*
 * Tests the splash screen's device check and the codec test beneath it. start() puts four
 * TextureView players into the container; each test hands them surfaces, pumps the main looper
 * with runUntil, and collects what is reported through the callback: a DeviceSupportLevel for
 * DeviceSupportCheck, a ready count for MediaCodecTest. Releasing or stopping must empty the
 * container, and forCodecCounts' mapping is checked directly.
 */
package com.norlato.pt.ui.utils;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norlato.pt.ui.common.video.PlaybackTestApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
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
 * The splash screen's device check: four players on the app's test video in the splash's
 * container, counted once each has reported. Robolectric gives a TextureView no surface, so the
 * tests hand each player's texture listener one, as the system does once the container is drawn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlaybackTestApplication.class)
public class DeviceSupportCheckTest {

    /**
     * Content view of a real Activity, so the players are attached to a window; each test uses a
     * new one, created in setUp.
     */
    private FrameLayout container;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        // A 1×1 layout is enough, because the surfaces are supplied by hand and not by drawing.
        activity.setContentView(container, new ViewGroup.LayoutParams(1, 1));
    }

    /** Gives a surface to each player's TextureView in the container from index `from` on; returns how many got one. */
    private int surfacesAvailable(int from) {
        int given = 0;
        // Casts every child to TextureView, so this assumes the container holds only the players.
        for (int i = from; i < container.getChildCount(); i++) {
            TextureView textureView = (TextureView) container.getChildAt(i);
            textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1, 1);
            given++;
        }
        return given;
    }

    /**
     * Polls in 10 ms steps, up to maxMs: each step advances the main looper's clock and also
     * sleeps in real time, so work off the main thread can progress. With maxMs 500 that is at
     * most 50 steps; a final idle() flushes what was posted, and the condition is checked one last
     * time.
     */
    private static boolean runUntil(BooleanSupplier condition, long maxMs) throws InterruptedException {
        for (long t = 0; t < maxMs && !condition.getAsBoolean(); t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    @Test
    public void fourPlayersReadyOnTheHdTestVideoMeansFullSupport() throws Exception {
        List<DeviceSupportLevel> levels = Collections.synchronizedList(new ArrayList<>());
        // The list is synchronized so the test thread sees reports from whatever thread delivers
        // them.
        DeviceSupportCheck check = new DeviceSupportCheck(container, levels::add);

        check.start();
        assertEquals(4, container.getChildCount());
        // Three players ready: the check still waits for the fourth.
        for (int i = 0; i < 3; i++) {
            ((TextureView) container.getChildAt(i)).getSurfaceTextureListener()
                    .onSurfaceTextureAvailable(new SurfaceTexture(0), 1, 1);
        }
        // With only three of four surfaces given, nothing may be reported within 500 ms.
        assertFalse(runUntil(() -> !levels.isEmpty(), 500));

        // Starting at index 3 gives a surface only to the fourth player.
        surfacesAvailable(3);
        assertTrue(runUntil(() -> !levels.isEmpty(), 3000));
        assertEquals(List.of(DeviceSupportLevel.FULL), levels);
        // The HD players are released and the SD test never ran.
        assertEquals(0, container.getChildCount());
        check.stop();
    }

    @Test
    public void playersThatFailCountAsNotReady() throws Exception {
        // A file named .mp4 that holds HTML, so every player fails instead of becoming ready.
        File notVideo = File.createTempFile("h14", ".mp4");
        notVideo.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(notVideo)) {
            out.write("<html>not a video</html>".getBytes("UTF-8"));
        }
        List<Integer> counts = Collections.synchronizedList(new ArrayList<>());
        MediaCodecTest test = new MediaCodecTest(container, Uri.fromFile(notVideo), counts::add);

        test.start();
        // The return value confirms that four players were added and each got a surface.
        assertEquals(4, surfacesAvailable(0));
        assertTrue(runUntil(() -> !counts.isEmpty(), 3000));
        // Exactly one report, with a count of 0: all four failures counted as not ready.
        assertEquals(List.of(0), counts);
        test.release();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void stopReleasesTheRunningTestAndNothingIsReported() throws Exception {
        List<DeviceSupportLevel> levels = Collections.synchronizedList(new ArrayList<>());
        DeviceSupportCheck check = new DeviceSupportCheck(container, levels::add);

        check.start();
        surfacesAvailable(0);
        // Stopped after the surfaces are given but before any report; the 1 s wait then checks
        // that no late report arrives.
        check.stop();
        assertEquals(0, container.getChildCount());
        assertFalse(runUntil(() -> !levels.isEmpty(), 1000));
    }

    @Test
    public void levelsForTheMeasuredCounts() {
        // The levels the check reports for the counts it measured (HD first, then SD).
        assertEquals(DeviceSupportLevel.FULL, DeviceSupportLevel.forCodecCounts(4, -1));
        assertEquals(DeviceSupportLevel.HD_LIMITED, DeviceSupportLevel.forCodecCounts(3, -1));
        // An HD count of 2 alone gives UNKNOWN, but with an SD count of 3 it gives SD_ONLY; -1 is
        // passed as the SD count in the cases that have no SD result.
        assertEquals(DeviceSupportLevel.UNKNOWN, DeviceSupportLevel.forCodecCounts(2, -1));
        assertEquals(DeviceSupportLevel.SD_ONLY, DeviceSupportLevel.forCodecCounts(2, 3));
        assertEquals(DeviceSupportLevel.NOT_SUPPORTED, DeviceSupportLevel.forCodecCounts(0, 0));
    }
}

/*
 * Rotates a fixed list of five remote images across two stacked ImageViews every ten seconds,
 * fading the splash view out on the first rotation after each start. start posts rotateRunnable,
 * which reschedules itself after each swap, and stop cancels it, cancels pending Picasso loads and
 * animations, and fades the splash back in.
 */
package com.norlato.pt.ui.session.player.cast;

import android.view.View;
import android.widget.ImageView;

import com.norlato.core.threading.ThreadRunner;
import com.norlato.core.ui.ViewAnimations;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

class CastSlideshow {
    /**
     * The list is static and shared by all instances; imageIndex cycles through its five entries
     * and wraps back to 0 after the last.
     */
    private static final List<String> imageUrls = new ArrayList<>();

    // Add urls of slideshow images
    static {
        imageUrls.add("https://assets.example/a/580a9d82c80843316a00f995");
        imageUrls.add("https://assets.example/a/580a9dea299c38048300f9b0");
        imageUrls.add("https://assets.example/a/580a9e00b7a2ce22f200f7ca");
        imageUrls.add("https://assets.example/a/580a9e1e3a6e854c1e00fa11");
        imageUrls.add("https://assets.example/a/580a9e4117fa5c7c0800f908");
    }

    private View splash;
    private ImageView[] slides = new ImageView[2];
    /**
     * Neither index is reset by stop, so after a restart the rotation continues from the image it
     * had reached.
     */
    private short viewIndex = 0;
    private short imageIndex = 0;
    private boolean started;
    private boolean splashFaded;

    private Runnable rotateRunnable = new Runnable() {
        public void run() {
            if (!splashFaded) {
                splashFaded = true;
                ViewAnimations.fadeOutWithDuration(splash, 0, 1000);
            }
            // The view that was current gets the next image and is faded in on top, while the
            // other view fades out. For example, the first run loads image 0 into slides[0] and
            // fades out slides[1]; ten seconds later image 1 goes into slides[1] and slides[0]
            // fades out.
            ImageView previousView = slides[viewIndex];
            viewIndex++;
            if (viewIndex == slides.length) {
                viewIndex = 0;
            }
            ImageView nextView = slides[viewIndex];

            previousView.bringToFront();

            Picasso.get()
                    .load(imageUrls.get(imageIndex))
                    .fit()
                    .centerCrop()
                    .into(previousView);

            imageIndex++;
            if (imageIndex == imageUrls.size()) {
                imageIndex = 0;
            }
            ViewAnimations.fadeInWithDuration(previousView, 0, 1000);
            ViewAnimations.fadeOutAfter(nextView, 1000);

            // Each run schedules the next one ten seconds later, until cancelRotation removes it.
            ThreadRunner.postDelayed(rotateRunnable, 10000);
        }
    };

    CastSlideshow(View splashView, ImageView slideOne, ImageView slideTwo) {
        splash = splashView;
        slides[0] = slideOne;
        slides[1] = slideTwo;
    }

    void start() {
        // Both slide views must exist. The started flag keeps repeated start calls from posting
        // the runnable more than once.
        if (slides[0] != null && slides[1] != null) {
            if (!started) {
                ThreadRunner.postDelayed(rotateRunnable, 10000);
                started = true;
            }
        }
    }

    void stop() {
        if (slides[0] != null && slides[1] != null) {
            // Cancel any active picasso requests
            Picasso.get().cancelRequest(slides[0]);
            Picasso.get().cancelRequest(slides[1]);

            // Cancel any active animations
            slides[0].animate().cancel();
            slides[1].animate().cancel();

            // Pause the rotation between the slides
            cancelRotation();
            started = false;
            // splashFaded is reset so the next start fades the splash out again on its first
            // rotation.
            splashFaded = false;
            ViewAnimations.fadeInWithDuration(splash, 0, 1000);
        }
    }

    private void cancelRotation() {
        ThreadRunner.cancel(rotateRunnable);
    }

}

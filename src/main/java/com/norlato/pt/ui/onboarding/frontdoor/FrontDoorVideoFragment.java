/*
 * Shows one onboarding page, with a title and a video taken from the ARG_PAGE argument. onCreate
 * reads the page, then onViewCreated finds the views and binds them, wiring prepare and completion
 * callbacks to the video. Playback follows the visible hint: a hidden page pauses and rewinds, a
 * visible one plays, and onPause and onResume remember whether it was running. The host animates
 * the title with slideIn or fadeIn, and PageCompleteListener tells it when a visible page's video
 * ends.
 */
package com.norlato.pt.ui.onboarding.frontdoor;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.common.video.NorlaToVideoView;

/**
 * Fragment for a single video in the first use experience.
 */
public class FrontDoorVideoFragment extends BaseFragment {
    public enum Direction {
        LEFT, RIGHT, NONE
    }

    /**
     * Cleared in onDestroy, so a completion arriving after that is dropped.
     */
    PageCompleteListener listener;

    FrontDoorVideoPage page;

    /**
     * Stays NONE until slideIn is called; the prepared callback fades the title in only while it
     * is NONE.
     */
    Direction direction = Direction.NONE;
    NorlaToVideoView videoView;
    private TextView titleView;

    /**
     * Set by onPause only if the video was playing; onResume consumes it and clears it.
     */
    private boolean wasPlaying;

    public void setListener(PageCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();

        // Without this argument page stays null, and bindPage and setUserVisibleHint then do
        // nothing.
        if (arguments != null && arguments.containsKey("ARG_PAGE")) {
            page = (FrontDoorVideoPage) arguments.getSerializable("ARG_PAGE");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_frontdoor_video, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleView = view.findViewById(R.id.frontdoor_page_text);
        videoView = view.findViewById(R.id.frontdoor_page_video);

        bindPage();
    }

    /**
     * Bind the page data to the view.
     */
    private void bindPage() {
        if (page != null) {
            // A title of 0 means no string resource, as for PAGE_6, so the text stays unset.
            if (titleView != null && page.getTitle() > 0) {
                titleView.setText(page.getTitle());

                // For entrance animation
                titleView.setX(-titleView.getWidth());
            }

            if (videoView != null && page.getVideo() != null) {
                videoView.setOnPreparedListener(new NorlaToVideoView.PreparedListener() {
                    @Override
                    public void onPrepared() {
                        // A page that is prepared while not visible is started and then paused at
                        // once. A visible page with no slide direction gets the delayed title fade
                        // instead.
                        videoView.play();
                        if (!getUserVisibleHint()) {
                            videoView.pause();
                        } else if (direction == Direction.NONE) {
                            fadeIn();
                        }
                    }
                });

                videoView.setOnCompletionListener(new NorlaToVideoView.CompletionListener() {
                    @Override
                    public void onCompletion() {
                        // A page that is not visible never reports completion.
                        if (getUserVisibleHint() && listener != null && page != null) {
                            listener.onPageComplete(page);
                        }
                    }
                });

                videoView.setUri(Uri.parse(page.getVideo()));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Relies on onViewCreated having set videoView, as onPause does.
        if (wasPlaying) {
            videoView.play();
            wasPlaying = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (videoView.isPlaying()) {
            videoView.pause();
            wasPlaying = true;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The hint can arrive before onCreate or before the view exists; these null checks make
        // such early calls do nothing past the super call.
        if (page != null && videoView != null) {
            if (isVisibleToUser) {
                if (!videoView.isPlaying()) {
                    videoView.play();
                }
            } else {
                // A hidden page loses its title at once; slideIn or fadeIn set its alpha again.
                titleView.setAlpha(0);

                if (videoView.isPlaying()) {
                    // Reloads (and so rewinds) before pausing so that coming back to this page
                    // plays the video from the start.
                    videoView.reload();
                    videoView.pause();
                }
            }
        }
    }

    public void setMuted(boolean muted) {
        if (videoView != null) {
            // 0 silences the video and 1f gives full volume; the call is ignored before the view
            // exists.
            videoView.setVolume(muted ? 0 : 1f);
        }
    }

    /**
     * Starts the title one width to the left for LEFT, otherwise one width to the right, and
     * slides it to translation 0 over 500 ms. Storing the direction stops the prepared callback
     * from also fading the title in.
     */
    public void slideIn(Direction direction) {
        this.direction = direction;

        titleView.setAlpha(1f);
        titleView.setX(direction == Direction.LEFT ? -titleView.getWidth() : titleView.getWidth());
        titleView.animate()
                .translationX(0)
                .setDuration(500)
                .setStartDelay(0)
                .start();
    }

    /**
     * Puts the title at x 0 with alpha 0, then raises alpha to 1 after a 1500 ms delay, using the
     * animator's default duration.
     */
    public void fadeIn() {
        titleView.setX(0);
        titleView.setAlpha(0f);
        titleView.animate()
                .alpha(1f)
                .setStartDelay(1500)
                .start();
    }
}

/*
 * Starts playback on the given video view once that view reports its video is prepared, and is set
 * by TrainerInfoFragment before it loads a video.
 */
package com.norlato.pt.ui.onboarding.trainer;

import com.norlato.pt.ui.common.video.NorlaToVideoView;

final class VideoPreparedListener implements NorlaToVideoView.PreparedListener {

    private final NorlaToVideoView videoView;

    private VideoPreparedListener(NorlaToVideoView videoView) {
        this.videoView = videoView;
    }

    static NorlaToVideoView.PreparedListener create(NorlaToVideoView videoView) {
        return new VideoPreparedListener(videoView);
    }

    @Override
    public void onPrepared() {
        videoView.play();
    }
}

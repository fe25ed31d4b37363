package com.norlato.player.session;

import android.os.Handler;

import com.norlato.api.domain.session.timeline.api.Timeline;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.util.Assertions;

import java.io.IOException;

/**
 * Media source that exposes a session timeline to the player as a single media period.
 */
public class PlayerMediaSource implements MediaSource, MediaSource.Listener {

    public interface ErrorListener {
        void onError(IOException error);
    }

    private final Handler handler;
    private final ErrorListener errorListener;
    private final Timeline session;

    private final com.google.android.exoplayer2.Timeline.Window window;

    private MediaSource.Listener caller;
    private com.google.android.exoplayer2.Timeline timeline;
    private boolean hasDuration;
    private boolean playWhenReady = true;
    private SessionTimelineMediaPeriod period;

    /**
     * Initializes mediaSource
     * @param session session timeline
     * @param eventHandler event handler
     * @param errorListener error listener
     */
    public PlayerMediaSource(Timeline session, Handler eventHandler, ErrorListener errorListener) {
        this.session = session;
        this.errorListener = errorListener;
        this.handler = eventHandler;
        window = new com.google.android.exoplayer2.Timeline.Window();
    }

    @Override
    public void prepareSource(ExoPlayer player, boolean isTopLevelSource,
                  MediaSource.Listener listener) {
        caller = listener;
        // duration is not known yet
        timeline = new SinglePeriodTimeline(C.TIME_UNSET, false);
        listener.onSourceInfoRefreshed(timeline, null);
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() {

    }

    @Override
    public MediaPeriod createPeriod(MediaSource.MediaPeriodId id, Allocator allocator) {
        Assertions.checkArgument(id.periodIndex == 0);
        period = new SessionTimelineMediaPeriod(session, -1, handler, errorListener, this);
        period.setUseStandardTrack(playWhenReady);
        return period;
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        ((SessionTimelineMediaPeriod) mediaPeriod).release();
    }

    @Override
    public void releaseSource() {
        caller = null;
        period = null;
    }

    // source listener implementation

    @Override
    public void onSourceInfoRefreshed(com.google.android.exoplayer2.Timeline sourceTimeline, Object manifest) {
        boolean hasDuration = sourceTimeline.getWindow(0, window).getDurationUs() != C.TIME_UNSET;
        if (this.hasDuration && !hasDuration) {
            // already have a duration and it doesn't make sense to update to a chunk w/o duration info
            return;
        }
        timeline = sourceTimeline;
        this.hasDuration = hasDuration;
        caller.onSourceInfoRefreshed(timeline, null);
    }

    /**
     * Stores the play/pause state of the player and passes it on to the current period.
     * @param playWhenReady play-when-ready
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (period != null) {
            period.setUseStandardTrack(playWhenReady);
        }
    }
}

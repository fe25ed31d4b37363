package com.norlato.player.session;

import android.os.Handler;

import com.norlato.api.domain.session.timeline.api.Timeline;
import com.google.android.exoplayer2.d;
import com.google.android.exoplayer2.q;
import com.google.android.exoplayer2.source.g;
import com.google.android.exoplayer2.source.h;
import com.google.android.exoplayer2.source.m;

import java.io.IOException;

/**
 * Media source that exposes a session timeline to the player as a single media period.
 */
public class PlayerMediaSource implements h, h.a_2 {

    public interface ErrorListener {
        void onError(IOException error);
    }

    private final Handler handler;
    private final ErrorListener errorListener;
    private final Timeline session;

    private final q.a_2 window;

    private h.a_2 caller;
    private q timeline;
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
        window = new q.a_2();
    }

    @Override
    public void a(d player, boolean isTopLevelSource,
                  h.a_2 listener) {
        caller = listener;
        // duration is not known yet
        timeline = new m(-9223372036854775807L, false);
        listener.a(timeline, null);
    }

    @Override
    public void a() {

    }

    @Override
    public g a(h.b_2 id, com.google.android.exoplayer2.upstream.b_2 allocator) {
        com.google.android.exoplayer2.c.a_2.a(id.b == 0);
        period = new SessionTimelineMediaPeriod(session, -1, handler, errorListener, this);
        period.setUseStandardTrack(playWhenReady);
        return period;
    }

    @Override
    public void a(g mediaPeriod) {
        ((SessionTimelineMediaPeriod) mediaPeriod).release();
    }

    @Override
    public void b() {
        caller = null;
        period = null;
    }

    // source listener implementation

    @Override
    public void a(q sourceTimeline, Object manifest) {
        boolean hasDuration = sourceTimeline.a(0, window).a() != -9223372036854775807L;
        if (this.hasDuration && !hasDuration) {
            // already have a duration and it doesn't make sense to update to a chunk w/o duration info
            return;
        }
        timeline = sourceTimeline;
        this.hasDuration = hasDuration;
        caller.a(timeline, null);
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

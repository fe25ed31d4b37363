package com.norlato.pt.ui.common.video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;

import com.norlato.core.AppLocale;
import com.norlato.core.logging.Logger;
import com.norlato.core.threading.ThreadRunner;
import com.norlato.player.exception.AssetException;
import com.norlato.player.exception.PlaybackException;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.d;
import com.google.android.exoplayer2.audio.g;
import com.google.android.exoplayer2.c.u;
import com.google.android.exoplayer2.l;
import com.google.android.exoplayer2.m;
import com.google.android.exoplayer2.mediacodec.b_2;
import com.google.android.exoplayer2.n;
import com.google.android.exoplayer2.q;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.source.f;
import com.google.android.exoplayer2.source.o;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.h;
import com.google.android.exoplayer2.upstream.j;
import com.google.android.exoplayer2.video.c_2;
import com.google.android.exoplayer2.video.e;

import java.io.IOException;

/**
 * Every public method does nothing, or returns 0 or false, while the wrapped player is null, that
 * is before prepare or after release.
 */
class ExoVideoPlayer implements d, m.a_2, com.google.android.exoplayer2.source.a_2, e
{
    private final Context context;
    private n videoRenderer;
    private n audioRenderer;
    private com.google.android.exoplayer2.d player;
    private PlayerListener2 listener;
    /**
     * Static, so one meter is shared by the track selectors of all instances.
     */
    private static final h bandwidthMeter = new h();
    private int playbackState;

    interface PlayerListener2
    {
        void onBuffering(ExoVideoPlayer player);

        void onError(ExoVideoPlayer player, Exception e);

        void onVideoSizeChanged(ExoVideoPlayer exoVideoPlayer, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onReady(ExoVideoPlayer exoplayer);

        void onEnded(ExoVideoPlayer exoplayer);
    }

    ExoVideoPlayer(Context context)
    {
        this.context = context;
    }

    public void prepare()
    {
        // Repeated calls keep the existing instance. A new one is built only after release has
        // cleared the field.
        if (player == null)
        {
            // new Handler() binds to the calling thread's Looper, so prepare must run on a thread
            // that has one, or the Handler constructor throws.
            videoRenderer = new c_2(context, b_2.a, 500, new Handler(), this, 50);
            audioRenderer = new g(b_2.a, new Handler(), this);
            player = com.google.android.exoplayer2.e.a(new n[]{videoRenderer, audioRenderer}, createTrackSelector());
            player.a(this);
        }
    }

    /** Creates and returns a track selector that prefers tracks in the app locale's language. */
    private com.google.android.exoplayer2.b.c_2 createTrackSelector()
    {
        com.google.android.exoplayer2.b.a_2.a_3 videoTrackSelectionFactory = new com.google.android.exoplayer2.b.a_2.a_3(bandwidthMeter);
        com.google.android.exoplayer2.b.c_2 defaultTrackSelector = new com.google.android.exoplayer2.b.c_2(videoTrackSelectionFactory);

        com.google.android.exoplayer2.b.c_2.b_2 params = defaultTrackSelector.a();
        com.google.android.exoplayer2.b.c_2.b_2 builder = params != null ? params : new com.google.android.exoplayer2.b.c_2.b_2();

        // getISO3Language gives a three-letter language code, such as "eng", and the selector is
        // built to prefer tracks in that language.
        String language = AppLocale.getAppLocale().getISO3Language();
        builder = builder.a(language);
        defaultTrackSelector.a(builder);

        return defaultTrackSelector;
    }

    public void release()
    {
        if (player != null)
        {
            player.d();
            player = null;
        }
    }


    public void setListener(PlayerListener2 listener)
    {
        this.listener = listener;
    }

    public void setSource(Uri uri, int videoType)
    {
        // A null URI or a missing player is ignored without any log. An unknown videoType logs and
        // sets no source.
        if (player != null && uri != null)
        {
            com.google.android.exoplayer2.source.h mediaSource = createMediaSource(uri, videoType);
            if (mediaSource != null)
            {
                player.a(mediaSource);
            }
        }
    }

    private com.google.android.exoplayer2.source.h createMediaSource(Uri uri, int videoType)
    {
        com.google.android.exoplayer2.source.h mediaSource = null;
        // NorlaToVideoView starts with videoType -1, which lands in the default branch.
        switch (videoType)
        {
            case 0:
                mediaSource = createExtractorSource(uri);
                break;
            case 1:
                mediaSource = createDashSource(uri);
                break;
            case 2:
                mediaSource = createHlsSource(uri);
                break;
            default:
                Logger.log("VideoView.MediaPlayer", "Unknown videoType = %s, unable to create MediaSource", videoType);
                break;
        }
        return mediaSource;
    }

    private com.google.android.exoplayer2.source.h createExtractorSource(Uri uri)
    {
        return new f(uri, createDataSourceFactory(), new com.google.android.exoplayer2.extractor.c_2(), ThreadRunner.getMainHandler(), new f.a_2()
        {
            @Override
            public void a(IOException e)
            {
                Logger.logException("VideoView.MediaPlayer", e);
            }
        });
    }

    private com.google.android.exoplayer2.source.dash.c_2 createDashSource(Uri uri)
    {
        return new com.google.android.exoplayer2.source.dash.c_2(uri, createDataSourceFactory(), new com.google.android.exoplayer2.source.dash.f.a_2(createDataSourceFactory()), ThreadRunner.getMainHandler(), this);
    }

    private com.google.android.exoplayer2.source.hls.h createHlsSource(Uri uri)
    {
        return new com.google.android.exoplayer2.source.hls.h(uri, createDataSourceFactory(), ThreadRunner.getMainHandler(), this);
    }

    private com.google.android.exoplayer2.upstream.d.a_2 createDataSourceFactory()
    {
        return new j(context, u.a(context, "ExampleApp"));
    }

    public void setSurface(Surface surface)
    {
        if (player != null && videoRenderer != null)
        {
            // message type 1: set surface
            player.a(new com.google.android.exoplayer2.d.b_2[]{new com.google.android.exoplayer2.d.b_2(videoRenderer, 1, surface)});
        }
    }

    /**
     * From the ended state, play first makes the same position-0 call that seekTo makes, so the
     * video restarts instead of staying at the end.
     */
    public void play()
    {
        if (player != null)
        {
            // state 4: ended
            if (player.a() == 4)
            {
                player.a(0L);
            }
            player.a(true);
        }
    }

    public void pause()
    {
        if (player != null)
        {
            player.a(false);
        }
    }

    /**
     * Also makes the position-0 call that seekTo uses, so a later play starts at the beginning.
     */
    public void stop()
    {
        if (player != null)
        {
            player.c();
            player.a(0L);
        }
    }

    public void seekTo(long position)
    {
        if (player != null)
        {
            player.a(position);
        }
    }

    public long getCurrentPosition()
    {
        // Capped at the duration, so callers that compare position with duration see equality at
        // the end.
        return player != null ? Math.min(player.g(), getDuration()) : 0;
    }

    public long getDuration()
    {
        return player != null ? player.f() : 0;
    }

    /**
     * Only the ended and idle states are excluded, so buffering with playback requested still
     * counts as playing.
     */
    public boolean isPlaying()
    {
        // state 4: ended, state 1: idle
        return player != null && player.b() && player.a() != 4 && player.a() != 1;
    }

    public void setVolume(float volume)
    {
        if (player != null && audioRenderer != null)
        {
            // message type 2: set volume
            player.a(new com.google.android.exoplayer2.d.b_2[]{new com.google.android.exoplayer2.d.b_2(audioRenderer, 2, volume)});
        }
    }

    // ---------------------------------------
    // Exoplayer implementations
    // ---------------------------------------


    @Override
    public void a(q timeline, Object manifest)
    {
        // no-op
    }

    @Override
    public void a(o trackGroups, com.google.android.exoplayer2.b.g trackSelections)
    {
        // no-op
    }

    @Override
    public void b(boolean isLoading)
    {
        // no-op
    }

    /**
     * Listeners fire only on state transitions. A report that repeats the stored state, for
     * example when only playWhenReady changes, fires nothing. States other than 2 to 4 only update
     * the stored value.
     */
    @Override
    public void a(boolean playWhenReady, int state)
    {
        // notify listeners of important changes.
        if (playbackState != state)
        {
            playbackState = state;
            switch (state)
            {
                case 2: // buffering
                    if (listener != null)
                    {
                        listener.onBuffering(this);
                    }
                    break;
                case 3: // ready
                    if (listener != null)
                    {
                        listener.onReady(this);
                    }
                    break;
                case 4: // ended
                    if (listener != null)
                    {
                        listener.onEnded(this);
                    }
                    break;
            }
        }
    }

    @Override
    public void g()
    {
        //no-op
    }

    @Override
    public void a(l playbackParameters)
    {
        //no-op
    }

    @Override
    public void a(ExoPlaybackException e)
    {
        // The error is logged even when no listener is set.
        Logger.logError("VideoView.MediaPlayer", "ExoPlayer Error", e);
        if (listener != null)
        {
            // Only the direct cause is checked. An unrecognized format or a failing file data
            // source becomes AssetException, and every other error becomes PlaybackException.
            if (e.getCause() instanceof UnrecognizedInputFormatException || e.getCause() instanceof FileDataSource.FileDataSourceException)
            {
                listener.onError(this, new AssetException(e));
            }
            else
            {
                listener.onError(this, new PlaybackException(e));
            }
        }
    }

    @Override
    public void a(com.google.android.exoplayer2.a.c_2 counters)
    {
        // no-op
    }

    @Override
    public void a(String s, long l, long elapsedMs)
    {
        // no-op
    }


    @Override
    public void a(Format format)
    {
        // no-op
    }

    @Override
    public void a(int i, long l)
    {

    }

    /**
     * Forwarded unchanged. NorlaToVideoView uses only the width and height.
     */
    @Override
    public void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio)
    {
        if (listener != null) listener.onVideoSizeChanged(this, width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
    }


    @Override
    public void b(Surface surface)
    {

    }

    @Override
    public void b(com.google.android.exoplayer2.a.c_2 counters)
    {
        //no-op
    }

    @Override
    public void c(com.google.android.exoplayer2.a.c_2 counters)
    {
        //no-op
    }


    @Override
    public void a(int audioSessionId)
    {
        //no-op
    }

    @Override
    public void b(String decoderName, long initializedTimestampMs, long initializationDurationMs)
    {
        //no-op
    }


    @Override
    public void b(Format format)
    {
        //no-op
    }


    @Override
    public void a(int bufferSize, long bufferedMs, long elapsedSinceLastFeedMs)
    {
        //no-op
    }


    @Override
    public void d(com.google.android.exoplayer2.a.c_2 counters)
    {
        //no-op
    }

    @Override
    public void a(com.google.android.exoplayer2.upstream.f dataSpec, int dataType, int trackType, Format trackFormat, int
            trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
            long mediaEndTimeMs, long elapsedRealtimeMs)
    {
        //no-op
    }

    @Override
    public void a(com.google.android.exoplayer2.upstream.f dataSpec, int dataType, int trackType, Format trackFormat, int
            trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
            long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs,
            long bytesLoaded)
    {
        //no-op
    }

    @Override
    public void b(com.google.android.exoplayer2.upstream.f dataSpec, int dataType, int trackType, Format trackFormat,
            int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
            long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs,
            long bytesLoaded)
    {
        //no-op
    }


    @Override
    public void a(com.google.android.exoplayer2.upstream.f dataSpec, int dataType, int trackType, Format trackFormat,
            int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs,
            long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled)
    {
        //no-op
    }


    @Override
    public void a(int trackType, Format trackFormat, int trackSelectionReason,
            Object trackSelectionData, long mediaTimeMs)
    {
        //no-op
    }

    // ---------------------------------------
    // Exoplayer implementations
    // ---------------------------------------
}

/*
 * Wraps an ExoPlayer 2 instance built from one MediaCodec video renderer and one MediaCodec audio
 * renderer, and reports its events to a single PlayerListener2. prepare creates the player lazily,
 * and release discards it. Until prepare has run, setSource, setSurface, setVolume and the
 * playback controls do nothing because player is null. setSource maps an integer type to a
 * progressive, DASH or HLS media source and keeps it so play can re-prepare after stop. The object
 * registers itself as listener on the player, the renderers and the adaptive sources; most
 * callbacks are empty. State changes are deduplicated before forwarding, and errors are wrapped as
 * AssetException or PlaybackException.
 */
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
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;

/**
 * One instance serves as player, audio-renderer, video-renderer and adaptive-source listener, so
 * it is passed as the listener argument wherever ExoPlayer components are built below.
 */
class ExoVideoPlayer implements AudioRendererEventListener, Player.EventListener, AdaptiveMediaSourceEventListener, VideoRendererEventListener
{
    private final Context context;
    /**
     * Kept so that setSurface and setVolume can address their messages to the right renderer.
     */
    private Renderer videoRenderer;
    private Renderer audioRenderer;
    private ExoPlayer player;
    private PlayerListener2 listener;
    /**
     * Retained so play can re-prepare the player after it has dropped to idle; release clears it
     * together with the player.
     */
    private MediaSource mediaSource;
    /**
     * Static, so the bandwidth estimate used for adaptive selection is shared by every instance in
     * the process.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    /**
     * Last state handled by onPlayerStateChanged; its initial 0 differs from every state the
     * switch handles, so the first real state is reported.
     */
    private int playbackState;

    /**
     * Receives the filtered callbacks: buffering, ready and ended from onPlayerStateChanged,
     * errors from onPlayerError and sizes from onVideoSizeChanged.
     */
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
        // Repeated calls reuse the existing player. Each new Handler() binds to the calling
        // thread's Looper, so renderer events arrive on the thread that first called prepare, and
        // that thread needs a Looper.
        if (player == null)
        {
            videoRenderer = new MediaCodecVideoRenderer(context, MediaCodecSelector.DEFAULT, 500, new Handler(), this, 50);
            audioRenderer = new MediaCodecAudioRenderer(MediaCodecSelector.DEFAULT, new Handler(), this);
            // Index 0 holds the video renderer and index 1 the audio renderer.
            player = ExoPlayerFactory.newInstance(new Renderer[]{videoRenderer, audioRenderer}, createTrackSelector());
            player.addListener(this);
        }
    }

    /** Creates and returns a track selector that prefers tracks in the app locale's language. */
    private DefaultTrackSelector createTrackSelector()
    {
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector defaultTrackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        DefaultTrackSelector.Parameters params = defaultTrackSelector.getParameters();
        // Falls back to default parameters if the selector returns none, so the language
        // preference can still be applied.
        DefaultTrackSelector.Parameters builder = params != null ? params : new DefaultTrackSelector.Parameters();

        // ISO 639-2 three-letter code, for example "eng" for an English locale.
        String language = AppLocale.getAppLocale().getISO3Language();
        // The result is assigned back because the with call returns the updated parameters.
        builder = builder.withPreferredAudioLanguage(language);
        defaultTrackSelector.setParameters(builder);

        return defaultTrackSelector;
    }

    public void release()
    {
        if (player != null)
        {
            // After this, player and mediaSource are null, so every control method is a no-op
            // until prepare builds a new player, and play cannot re-prepare it with a source from
            // the discarded player.
            player.release();
            player = null;
            mediaSource = null;
        }
    }


    public void setListener(PlayerListener2 listener)
    {
        this.listener = listener;
    }

    public void setSource(Uri uri, int videoType)
    {
        // Quietly does nothing without a player or a uri. An unrecognised type also leaves any
        // earlier source in place.
        if (player != null && uri != null)
        {
            MediaSource mediaSource = createMediaSource(uri, videoType);
            if (mediaSource != null)
            {
                this.mediaSource = mediaSource;
                // Preparing with a new source replaces whatever the player had loaded before.
                player.prepare(mediaSource);
            }
        }
    }

    private MediaSource createMediaSource(Uri uri, int videoType)
    {
        // Stays null for any type outside 0 to 2, which setSource treats as "no source".
        MediaSource mediaSource = null;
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

    private MediaSource createExtractorSource(Uri uri)
    {
        // Progressive media read through DefaultExtractorsFactory. Load errors reported here are
        // only logged; events are delivered on the main thread handler.
        return new ExtractorMediaSource(uri, createDataSourceFactory(), new DefaultExtractorsFactory(), ThreadRunner.getMainHandler(), new ExtractorMediaSource.EventListener()
        {
            @Override
            public void onLoadError(IOException e)
            {
                Logger.logException("VideoView.MediaPlayer", e);
            }
        });
    }

    private DashMediaSource createDashSource(Uri uri)
    {
        // Two separate data source factories are created: the first loads the manifest and the one
        // inside the chunk source factory loads media segments. Adaptive load events come back to
        // this object.
        return new DashMediaSource(uri, createDataSourceFactory(), new DefaultDashChunkSource.Factory(createDataSourceFactory()), ThreadRunner.getMainHandler(), this);
    }

    private HlsMediaSource createHlsSource(Uri uri)
    {
        return new HlsMediaSource(uri, createDataSourceFactory(), ThreadRunner.getMainHandler(), this);
    }

    private DataSource.Factory createDataSourceFactory()
    {
        // DefaultDataSourceFactory picks a data source from the URI scheme, so local files,
        // assets, content URIs and HTTP streams all go through it. The user agent combines app and
        // library information with the given name.
        return new DefaultDataSourceFactory(context, Util.getUserAgent(context, "ExampleApp"));
    }

    public void setSurface(Surface surface)
    {
        // sendMessages hands the surface over asynchronously on the playback thread, so this call
        // does not wait for the renderer to attach it.
        if (player != null && videoRenderer != null)
        {
            // message type 1: set surface
            player.sendMessages(new ExoPlayer.ExoPlayerMessage[]{new ExoPlayer.ExoPlayerMessage(videoRenderer, 1, surface)});
        }
    }

    public void play()
    {
        if (player != null)
        {
            // state 4: ended
            if (player.getPlaybackState() == 4)
            {
                // Rewinds so that play after the end starts again from the beginning instead of
                // staying at the end.
                player.seekTo(0L);
            }
            // state 1: idle, stop has dropped the source
            else if (player.getPlaybackState() == 1 && mediaSource != null)
            {
                // Restores the retained source after stop has left the player idle without one.
                player.prepare(mediaSource);
            }
            // Playback begins once enough is buffered; while buffering, isPlaying still reports
            // true.
            player.setPlayWhenReady(true);
        }
    }

    public void pause()
    {
        if (player != null)
        {
            player.setPlayWhenReady(false);
        }
    }

    public void stop()
    {
        if (player != null)
        {
            // stop drops the source and moves the player to idle; the seek to 0 makes the next
            // play, which re-prepares, start from the beginning.
            player.stop();
            player.seekTo(0L);
        }
    }

    public void seekTo(long position)
    {
        if (player != null)
        {
            player.seekTo(position);
        }
    }

    public long getCurrentPosition()
    {
        long duration = getDuration();
        // Clamps the position to a known duration and passes it through when the duration is
        // negative (unknown). For example, a position of 10030 with a duration of 10000 gives
        // 10000. Returns 0 without a player.
        return player != null ? (duration < 0 ? player.getCurrentPosition() : Math.min(player.getCurrentPosition(), duration)) : 0;
    }

    public long getDuration()
    {
        // Can be negative when ExoPlayer does not yet know the duration; 0 without a player.
        return player != null ? player.getDuration() : 0;
    }

    public boolean isPlaying()
    {
        // state 4: ended, state 1: idle
        return player != null && player.getPlayWhenReady() && player.getPlaybackState() != 4 && player.getPlaybackState() != 1;
    }

    public void setVolume(float volume)
    {
        if (player != null && audioRenderer != null)
        {
            // message type 2: set volume
            player.sendMessages(new ExoPlayer.ExoPlayerMessage[]{new ExoPlayer.ExoPlayerMessage(audioRenderer, 2, volume)});
        }
    }

    // ---------------------------------------
    // Exoplayer implementations
    // ---------------------------------------


    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest)
    {
        // no-op
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections)
    {
        // no-op
    }

    @Override
    public void onLoadingChanged(boolean isLoading)
    {
        // no-op
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state)
    {
        // notify listeners of important changes.
        if (playbackState != state)
        {
            // ExoPlayer also calls this when only playWhenReady changes; comparing with the stored
            // state keeps such repeats from re-notifying. Idle (1) is recorded but not forwarded.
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
    public void onPositionDiscontinuity()
    {
        //no-op
    }

    @Override
    public void onRepeatModeChanged(int repeatMode)
    {
        //no-op
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters)
    {
        //no-op
    }

    @Override
    public void onPlayerError(ExoPlaybackException e)
    {
        Logger.logError("VideoView.MediaPlayer", "ExoPlayer Error", e);
        if (listener != null)
        {
            // A container the extractors cannot recognise, or a failure reading a local file, is
            // reported as an AssetException. Any other cause becomes a PlaybackException; both
            // wrap the original. Without a listener the error is only logged.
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
    public void onVideoEnabled(DecoderCounters counters)
    {
        // no-op
    }

    @Override
    public void onVideoDecoderInitialized(String s, long l, long elapsedMs)
    {
        // no-op
    }


    @Override
    public void onVideoInputFormatChanged(Format format)
    {
        // no-op
    }

    @Override
    public void onDroppedFrames(int i, long l)
    {

    }

    /**
     * Forwarded unchanged. NorlaToVideoView uses only the width and height.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio)
    {
        // Runs on the thread whose Handler was given to the video renderer in prepare.
        if (listener != null) listener.onVideoSizeChanged(this, width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
    }


    @Override
    public void onRenderedFirstFrame(Surface surface)
    {

    }

    @Override
    public void onVideoDisabled(DecoderCounters counters)
    {
        //no-op
    }

    @Override
    public void onAudioEnabled(DecoderCounters counters)
    {
        //no-op
    }


    @Override
    public void onAudioSessionId(int audioSessionId)
    {
        //no-op
    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs)
    {
        //no-op
    }


    @Override
    public void onAudioInputFormatChanged(Format format)
    {
        //no-op
    }


    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferedMs, long elapsedSinceLastFeedMs)
    {
        //no-op
    }


    @Override
    public void onAudioDisabled(DecoderCounters counters)
    {
        //no-op
    }

    /**
     * Adaptive load callbacks from the DASH and HLS sources; none of them act.
     */
    @Override
    public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int
            trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
            long mediaEndTimeMs, long elapsedRealtimeMs)
    {
        //no-op
    }

    @Override
    public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int
            trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
            long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs,
            long bytesLoaded)
    {
        //no-op
    }

    @Override
    public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
            int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
            long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs,
            long bytesLoaded)
    {
        //no-op
    }


    @Override
    public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
            int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs,
            long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled)
    {
        //no-op
    }


    @Override
    public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason,
            Object trackSelectionData, long mediaTimeMs)
    {
        //no-op
    }

    @Override
    public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs)
    {
        //no-op
    }

    // ---------------------------------------
    // Exoplayer implementations
    // ---------------------------------------
}

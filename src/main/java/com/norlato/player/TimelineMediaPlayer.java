/*
 * Plays a Timeline through an ExoPlayer built from three renderers: a MediaCodec video renderer, a
 * TimelineAudioRenderer and a TimelineRenderer, all reporting on the caller's Handler. The
 * constructor builds the renderers and the player and wraps the timeline in a PlayerMediaSource,
 * but the player is prepared with that source only on the first setVideoSurface call made while
 * the player is idle. The package-level controls for seeking, playing, pausing and toggling audio
 * forward to the player. They do nothing after release(), which clears the player, listener and
 * source references. The class itself receives player, renderer and media-source events, mostly
 * logs them, and passes end of playback, video size and errors on to the Callbacks listener.
 */
package com.norlato.player;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

import com.norlato.api.domain.session.timeline.api.Timeline;
import com.norlato.core.logging.Logger;
import com.norlato.player.exception.AssetException;
import com.norlato.player.exception.PlaybackException;
import com.norlato.player.session.PlayerMediaSource;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;

import java.io.IOException;
import java.util.Locale;

/**
 * Wraps Exo Player which uses {@link PlayerMediaSource}, {@link TimelineAudioRenderer}, & {@link TimelineRenderer}
 * to provide a media player to playback a given {@link Timeline}.
 */
public class TimelineMediaPlayer implements PlayerMediaSource.ErrorListener, com.google.android.exoplayer2.audio.AudioRendererEventListener, Player.EventListener, com.google.android.exoplayer2.video.VideoRendererEventListener
{
    /** The Log tag */
    private static final String TAG = "TimelineMediaPlayer";

    /** The underlying video renderer */
    private Renderer videoRenderer;
    /** The underlying timeline renderer */
    private Renderer timelineRenderer;
    /** The underlying audio renderer */
    private Renderer audioRenderer;

    /** The underlying ExoPlayer for managing media renderer. */
    private ExoPlayer player;
    /** The player media source wrapping up the timeline */
    private PlayerMediaSource timelineSource;

    /** Has the timeline been prepared? */
    private boolean prepared;

    /** The player event listener for player callbacks */
    private Callbacks listener;

    // ********************************************************************************************
    //
    // Public API
    //
    // ********************************************************************************************

    public TimelineMediaPlayer(final Context context, final Timeline timeline, final TimelineRenderer.TimelineEventListener timelineListener, final Handler handler, final Callbacks listener)
    {
        this.listener = listener;

        // ExoPlayerFactory takes a fixed renderer array, so all three renderers must exist before
        // the player is built; their array order is video, then the object from
        // createTimelineRenderer, then the one from createAudioRenderer.
        videoRenderer = createVideoRenderer(context, handler);
        timelineRenderer = createTimelineRenderer(timeline, timelineListener, handler);
        audioRenderer = createAudioRenderer(timeline, timelineListener, handler);

        // DefaultTrackSelector picks which track of the source each renderer in the array plays.
        player = ExoPlayerFactory.newInstance(new Renderer[] { videoRenderer, timelineRenderer, audioRenderer}, new DefaultTrackSelector());
        // Paired with player.removeListener(this) in release().
        player.addListener(this);

        // The source is only built here and is handed to the player later by
        // registerTimelineIfReady; it receives this object so that load failures reach
        // onError(IOException).
        timelineSource = new PlayerMediaSource(timeline, handler, this);
    }

    private Renderer createVideoRenderer(final Context context, final Handler handler)
    {
        // Per the ExoPlayer constructor: a 500 ms allowed joining time, no DRM session manager, no
        // clear playback without keys, events to this object on the given handler, and dropped
        // frames reported once 50 have accumulated.
        return new MediaCodecVideoRenderer(context, MediaCodecSelector.DEFAULT, 500, null, false, handler, this, 50);
    }

    private Renderer createTimelineRenderer(final Timeline timeline, final TimelineRenderer.TimelineEventListener timelineListener, final Handler handler)
    {
        // Returns the TimelineAudioRenderer that the constructor stores in timelineRenderer; the
        // handler is passed twice, once beside this object as event listener and once beside
        // timelineListener.
        return new TimelineAudioRenderer(MediaCodecSelector.DEFAULT, null, true, handler, this, timeline, timelineListener, handler);
    }

    private TimelineRenderer createAudioRenderer(final Timeline timeline, final TimelineRenderer.TimelineEventListener timelineListener, final Handler handler)
    {
        // Returns the plain TimelineRenderer, which the constructor stores in audioRenderer and
        // places last in the renderer array.
        return new TimelineRenderer(timeline, timelineListener, handler);
    }

    private void registerTimelineIfReady()
    {
        // Prepare only once, while the player is still idle (state 1)
        if (player != null && player.getPlaybackState() == 1 && !prepared)
        {
            // The flag is set before prepare, so later setVideoSurface calls never prepare the
            // source a second time, even if the player returns to the idle state.
            prepared = true;
            player.prepare(timelineSource);
        }
    }

    /**
     * Seek the timeline to the specified location
     * @param positionUs microseconds into the timeline
     */
    void seekTo(final long positionUs)
    {
        if (player != null)
        {
            // Converts microseconds to the milliseconds ExoPlayer expects by integer division,
            // e.g. 2,500,000 becomes 2500 and 1999 becomes 1, so any sub-millisecond part is
            // dropped.
            long timePosition = positionUs / 1000;
            Logger.log(TAG, "Seek to %s", timePosition);
            player.seekTo(timePosition);
        }
    }

    /**
     * Pause the timeline
     */
    void pause()
    {
        // Once playback has ended, playWhenReady is left as it was, so isPlayWhenReady keeps
        // reporting its last value.
        if (player != null)
        {
            // State 4 is the ended state
            if (player.getPlaybackState() != 4)
                player.setPlayWhenReady(false);
        }
    }

    /**
     * Start the timeline
     */
    void play()
    {
        // Only sets the flag; playback starts once the source has been prepared through
        // setVideoSurface and the player reaches the ready state.
        if (player != null)
            player.setPlayWhenReady(true);
    }

    /**
     * Enable/disable the audio.
     * @param enabled {@code true} to enable, {@code false} otherwise.
     */
    void setAudioEnabled(final boolean enabled)
    {
        if (timelineSource != null && player != null)
        {
            // The same flag goes both to the media source and, as a message, to the renderer held
            // in timelineRenderer; sendMessages returns without waiting for delivery.
            timelineSource.setPlayWhenReady(enabled);
            // Message type 3 carries the audio enabled flag to the timeline renderer
            player.sendMessages(new ExoPlayer.ExoPlayerMessage[] { new ExoPlayer.ExoPlayerMessage(timelineRenderer, 3, enabled) });
        }
    }

    /**
     * Whether the player is playing when ready.
     * @return {@code true} if playing, {@code false} otherwise.
     */
    boolean isPlayWhenReady()
    {
        // Returns false after release() as well as when the player is paused.
        return player != null && player.getPlayWhenReady();
    }

    /**
     * Whether the player ended playback.
     * @return {@code true} if ended, {@code false} otherwise.
     */
    boolean isEnded()
    {
        // Returns true only while the player reports state 4, the ended state.
        return player != null && player.getPlaybackState() == 4;
    }

    /**
     * Abort playback, stop and release any resources used by the player.
     */
    void release()
    {
        if (player != null)
        {
            // The listener is removed first so that no state or error callbacks reach this object
            // during shutdown; afterwards each control method sees a null player and returns.
            player.removeListener(this);
            player.release();

            player = null;
            listener = null;
            timelineSource = null;
        }
    }

    /**
     * Get the current playback position.
     * @return The current playback position, or -1 if the player has been released.
     */
    long getCurrentPosition()
    {
        // The -1 is also what the state-change log line shows if an event arrives after release.
        return player != null ? player.getCurrentPosition() : -1;
    }

    // ********************************************************************************************
    //
    // Media Source Error Listener
    //
    // ********************************************************************************************

    @Override
    public void onTimelineChanged(com.google.android.exoplayer2.Timeline sourceTimeline, Object manifest)
    {
    }

    @Override
    public void onTracksChanged(TrackGroupArray source, TrackSelectionArray trackSelections)
    {
    }

    @Override
    public void onLoadingChanged(boolean isLoading)
    {
    }

    @Override
    public void onError(IOException error)
    {
        // Load errors from the media source are only logged; the Callbacks listener is not told.
        Logger.logError(TAG, "Media source load error: %s", error, error.getMessage());
    }

    // ********************************************************************************************
    //
    // Player Event Listener
    //
    // ********************************************************************************************

    @Override
    public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState)
    {
        // Maps state numbers to names for the log; unlisted values log as Unknown, and only state
        // 4 has a side effect, calling onEnded each time that state is reported.
        String state = "Unknown";
        switch (playbackState)
        {
            case 1:
                state = "STATE_IDLE";
                break;
            case 2:
                state = "STATE_BUFFERING";
                break;
            case 3:
                state = "STATE_READY";
                break;
            case 4:
                if (listener != null)
                    listener.onEnded();
                state = "STATE_ENDED";
                break;
        }
        Logger.log(TAG, String.format(Locale.US, "onPlayerStateChanged pwr %b: %d %s time: %d", playWhenReady, playbackState, state, getCurrentPosition()));
    }

    @Override
    public void onPositionDiscontinuity()
    {

    }

    @Override
    public void onRepeatModeChanged(final int repeatMode)
    {

    }

    @Override
    public void onPlaybackParametersChanged(final PlaybackParameters playbackParameters)
    {

    }

    @Override
    public void onPlayerError(final ExoPlaybackException error)
    {
        // The player is released, and the listener told, only when a listener is still set. An
        // UnrecognizedInputFormatException or a file read failure as the cause becomes an
        // AssetException, for example when a media file is missing; any other cause becomes a
        // PlaybackException.
        Logger.logError(TAG, "ExoPlayer Error", error);
        if (listener != null)
        {
            player.release();
            if (error.getCause() instanceof UnrecognizedInputFormatException || error.getCause() instanceof FileDataSource.FileDataSourceException)
                listener.onError(new AssetException(error));
            else
                listener.onError(new PlaybackException(error));
        }
    }

    @Override
    public void onVideoEnabled(final DecoderCounters counters)
    {

    }

    // ********************************************************************************************
    //
    // Handing Video
    //
    // ********************************************************************************************

    @Override
    public void onVideoDecoderInitialized(final String decoderName, final long initializedTimestampMs, final long initializedDurationMs)
    {

    }

    @Override
    public void onVideoInputFormatChanged(final Format format)
    {

    }

    void setVideoSurface(final Surface surface)
    {
        // Clearing the surface uses the blocking call, so the renderer has let go of the old
        // surface before this method returns; setting a surface is sent asynchronously.
        if (player != null)
        {
            // Message type 1 sets the surface on the video renderer
            if (surface == null)
                player.blockingSendMessages(new ExoPlayer.ExoPlayerMessage(videoRenderer, 1, null));
            else
                player.sendMessages(new ExoPlayer.ExoPlayerMessage[] { new ExoPlayer.ExoPlayerMessage(videoRenderer, 1, surface) });

            // If dealing with video, need to wait for the video surface to be ready before
            // calling prepare.
            registerTimelineIfReady();
        }
    }

    // Log Only - No Report
    @Override
    public void onDroppedFrames(final int droppedFrames, final long elapsedMs)
    {
        // Called by the video renderer once the dropped-frame count reaches the 50 given in
        // createVideoRenderer.
        Logger.log(TAG, String.format(Locale.US, "Dropped Frames c: %d e: %d", droppedFrames, elapsedMs));
    }

    @Override
    public void onVideoSizeChanged(final int width, final int height, final int unappliedRotationDegrees, final float pixelWidthHeightRatio)
    {
        // Only width and height are forwarded; the rotation and the pixel aspect ratio are
        // dropped.
        if (listener != null)
            listener.onVideoSizeChanged(width, height);
    }

    @Override
    public void onRenderedFirstFrame(final Surface surface)
    {

    }

    /**
     * The struct for holding video dimensions
     */
    public static class VideoSize
    {
        /**
         * An immutable width and height pair whose values are fixed by the constructor.
         */
        private final int width;
        private final int height;

        public VideoSize(final int width, final int height)
        {
            this.width = width;
            this.height = height;
        }

        public int getWidth()
        {
            return width;
        }

        public int getHeight()
        {
            return height;
        }
    }

    // ********************************************************************************************
    //
    // Audio Renderer Event Listener
    //
    // ********************************************************************************************

    @Override
    public void onVideoDisabled(final DecoderCounters counters)
    {

    }

    @Override
    public void onAudioEnabled(final DecoderCounters counters)
    {

    }

    @Override
    public void onAudioSessionId(final int audioSessionId)
    {

    }

    @Override
    public void onAudioDecoderInitialized(final String decoderName, final long initializedTimestampMs, final long initializedDurationMs)
    {
        // Logs the decoder name with its initialization timestamp and duration in milliseconds.
        Logger.log(TAG, "Audio decoder %s initialized real: %d dur: %d", decoderName, initializedTimestampMs, initializedDurationMs);
    }

    @Override
    public void onAudioInputFormatChanged(final Format format)
    {

    }

    @Override
    public void onAudioDisabled(final DecoderCounters counters)
    {

    }

    @Override
    public void onAudioTrackUnderrun(final int bufferSize, final long bufferMs, final long elapsedTimeMs)
    {
        // Logs each audio track underrun with the buffer size in bytes, its length in ms and the
        // elapsed time.
        Logger.log(TAG, String.format(Locale.US, "onAudioTrackUnderrun bufbytes:%d bufms: %d elapsedTime: %d", bufferSize, bufferMs, elapsedTimeMs));
    }

    /**
     * Implemented by the owner of the player: onEnded and onError come from player events and
     * onVideoSizeChanged from the video renderer, and none of them is called after release()
     * clears the listener.
     */
    interface Callbacks
    {
        void onVideoSizeChanged(int width, int height);
        void onError(Exception error);
        void onEnded();
    }
}

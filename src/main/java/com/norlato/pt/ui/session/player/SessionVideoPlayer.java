/*
 * Plays one video URI through ExoPlayer into a TextureView that it adds to the given container,
 * scaling the picture so it keeps its aspect ratio. The constructor builds the media source, the
 * video and audio renderers, and the player. The player is prepared only once the texture's
 * surface is available, at which point that surface is handed to the video renderer. start sets
 * play-when-ready, so playback begins once preparation reaches the ready state, which is also
 * reported to the Listener. This class receives its own player, renderer and surface callbacks,
 * mostly logging them, and release frees the player.
 */
package com.norlato.pt.ui.session.player;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import com.norlato.core.logging.Logger;
import com.norlato.core.threading.ThreadRunner;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.Locale;

/**
 * Component that provides video for sessions
 */

public class SessionVideoPlayer implements TextureView.SurfaceTextureListener, AudioRendererEventListener, Player.EventListener, VideoRendererEventListener {


    private final static String TAG = "NorlaToSimpleExoPlayer";

    /**
     * onPlayerReady runs on every change into the ready state, so it can fire more than once, for
     * example again after buffering. onPlayerError receives the player's playback exception.
     */
    public interface Listener {
        void onPlayerReady(SessionVideoPlayer player);

        void onPlayerError(SessionVideoPlayer player, Exception exception);
    }

    private ViewGroup container;

    private TextureView textureView;

    /**
     * Null until the video renderer reports a size through onVideoSizeChanged.
     */
    private VideoSize videoSize;

    private Renderer audioRenderer;
    private Renderer videoRenderer;

    private ExoPlayer player;

    private Listener listener;

    /**
     * The Handlers created for the renderers bind to the calling thread's looper, so this must be
     * constructed on a thread with a looper, normally the main thread.
     */
    public SessionVideoPlayer(Context context, Uri uri, ViewGroup container) {

        this.container = container;
        textureView = new TextureView(container.getContext());

        // The view fills the container; updateTransform later scales the content inside this
        // full-size view.
        this.container.addView(textureView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        textureView.setSurfaceTextureListener(this);

        if (textureView.getSurfaceTexture() != null) {
            onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
        }

        // Nothing is loaded here; the source is handed to prepare once a surface exists. Load
        // errors are only logged and are not passed to the Listener.
        mediaSource = new ExtractorMediaSource(uri,
                new DefaultDataSourceFactory(context, Util.getUserAgent(context, context.getPackageName())),
                new DefaultExtractorsFactory(),
                ThreadRunner.getMainHandler(),
                new ExtractorMediaSource.EventListener() {
                    @Override
                    public void onLoadError(IOException exception) {
                        Logger.logException(TAG, exception);
                    }
                });

        videoRenderer = createVideoRenderer(context);
        audioRenderer = createAudioRenderer();

        preparePlayer();
    }

    private void preparePlayer() {

        // Renderers are ordered video then audio, and the default track selector picks a track for
        // each.
        player = ExoPlayerFactory.newInstance(
                new Renderer[] { videoRenderer, audioRenderer }, new DefaultTrackSelector());

        player.addListener(this);
    }

    private Renderer createVideoRenderer(Context context) {

        Logger.log(TAG, "[%s] createVideoRenderer", tag());
        // The arguments are the codec selector, a 500 ms allowed joining time, an event handler,
        // this class as event listener, and a threshold of 50 dropped frames before
        // onDroppedFrames is reported.
        return new MediaCodecVideoRenderer(
                context,
                MediaCodecSelector.DEFAULT,
                500L,
                new Handler(),
                this, 50);
    }

    private Renderer createAudioRenderer() {
        Logger.log(TAG, "[%s] createAudioRenderer", tag());
        return new MediaCodecAudioRenderer(MediaCodecSelector.DEFAULT, new Handler(), this);
    }

    private MediaSource mediaSource;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * This only sets play-when-ready. If the surface has not arrived yet, the player is still
     * idle, and playback starts after it is prepared and ready.
     */
    public void start() {

        Logger.log(TAG, "[%s] Start at position: %s", tag(), getPosition());
        player.setPlayWhenReady(true);
    }

    public void release() {
        Logger.log(TAG, "[%s] Release", tag());
        // ExoPlayer cannot be reused after release, and this class does not create a new player.
        player.release();
    }

    public long getPosition() {
        return player.getCurrentPosition();
    }

    ///
    /// START AudioRendererEventListener
    ///

    @Override
    public void onAudioEnabled(DecoderCounters decoderCounters) {

    }

    @Override
    public void onAudioSessionId(int audioSessionId) {

    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        Logger.log(TAG, "Audio Decoder %s initialized real: %d dur: %d", decoderName, initializedTimestampMs, initializationDurationMs);
    }

    @Override
    public void onAudioInputFormatChanged(Format format) {

    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {

    }

    @Override
    public void onAudioDisabled(DecoderCounters decoderCounters) {

    }

    ///
    /// END AudioRendererEventListener
    ///

    ///
    /// START VideoRendererEventListener
    ///

    @Override
    public void onVideoEnabled(DecoderCounters decoderCounters) {

    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        Logger.log(TAG, "Video Decoder %s initialized real: %d dur: %d", decoderName, initializedTimestampMs, initializationDurationMs);
    }

    @Override
    public void onVideoInputFormatChanged(Format format) {

    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {

        Logger.log(TAG, String.format(Locale.US, "Dropped Frames c: %d e: %d", count, elapsedMs));
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // The size is stored and the scale recomputed immediately, so the aspect ratio is right as
        // soon as the renderer reports the size.
        videoSize = new VideoSize(width, height);
        updateTransform();
    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {

    }

    @Override
    public void onVideoDisabled(DecoderCounters decoderCounters) {

    }

    ///
    /// END VideoRendererEventListener
    ///

    ///
    /// START ExoPlayer.listener
    ///

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {

        String playbackState = "Unknown";

        // States 1 to 4 are named only for the log line; only state 3 has an effect, which is
        // notifying the Listener.
        switch (state) {
            case 1:
                playbackState = "STATE_IDLE";
                break;
            case 2:
                playbackState = "STATE_BUFFERING";
                break;
            case 3:
                playbackState = "STATE_READY";
                if (listener != null) {
                    listener.onPlayerReady(this);
                }
                break;
            case 4:
                playbackState = "STATE_ENDED";
                break;
        }

        Logger.log(TAG, String.format(Locale.US,"onPlayerStateChanged pwr %b: %d %s", playWhenReady, state, playbackState));
    }

    @Override
    public void onPositionDiscontinuity() {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }


    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Logger.log(TAG, "[%s] onPlayerError exception: %s", tag(), error);
        // The error is logged both as a plain line and as an error, then forwarded to the Listener
        // if one is set.
        Logger.logError(TAG, "Player Error", error);

        if (listener != null) {
            listener.onPlayerError(this, error);
        }
    }

    ///
    /// END ExoPlayer.Listener
    ///

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Logger.log(TAG, "[%s] onSurfaceTextureAvailable", tag());
        // Hands the new Surface to the video renderer as message type 1, then prepares the player
        // only if it is still idle. A later surface, for example after the texture was destroyed
        // and recreated, therefore only reattaches output without preparing again.
        player.sendMessages(new ExoPlayer.ExoPlayerMessage[] {
                new ExoPlayer.ExoPlayerMessage(videoRenderer, 1, new Surface(surface)) });
        if (player.getPlaybackState() == Player.STATE_IDLE) {
            player.prepare(mediaSource);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Logger.log(TAG, "[%s] onSurfaceTextureSizeChanged", tag());
        // The view's size changed, so the scale must be recomputed against the new width and
        // height.
        updateTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Logger.log(TAG, "[%s] onSurfaceTextureDestroyed", tag());
        // Sending the message blocking ensures the renderer has let go of the surface before
        // returning true, which lets TextureView release the SurfaceTexture.
        player.blockingSendMessages(new ExoPlayer.ExoPlayerMessage(videoRenderer, 1, null));
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    private String tag() {
        // This hex hash of the instance tells players apart in the log lines.
        return Integer.toHexString(hashCode());
    }

    /**
     * Example: a 1920x1080 video (ratio 1.778) in a 1080x1920 view (ratio 0.5625) takes the else
     * branch, giving sx = 1 and sy = 0.5625 / 1.778 ≈ 0.316. Scaling is about the view centre.
     * Nothing changes until the video size is known.
     */
    private void updateTransform() {

        // Scale the texture so the video keeps its aspect ratio inside the view
        float sx = 1;
        float sy = 1;

        if (videoSize != null) {

            int videoWidth = videoSize.getWidth();
            int videoHeight = videoSize.getHeight();

            float viewWidth = textureView.getWidth();
            float viewHeight = textureView.getHeight();
            float videoAspectRatio = (float)videoWidth / videoHeight;
            float viewAspectRatio = (float)viewWidth / viewHeight;

            // Here the video is relatively narrower than the view, so its width shrinks. For
            // example, a 720x1280 video (0.5625) in a 1920x1080 view (1.778) gives sx =
            // (1080/1280)/(1920/720) ≈ 0.844/2.667 ≈ 0.316 with sy staying 1, so the video shows
            // about 607 px wide with bars at the sides.
            if (videoAspectRatio < viewAspectRatio) {
                sx = (viewHeight / videoHeight) / (viewWidth / videoWidth);
            } else {
                sy = (viewWidth / videoWidth) / (viewHeight / videoHeight);
            }

            // By default the TextureView stretches the video to its own size. This scale about the
            // centre undoes the stretch on one axis, so the whole video fits with bars along that
            // axis.
            Matrix matrix = new Matrix();
            matrix.setScale(sx, sy, viewWidth / 2, viewHeight / 2);
            textureView.setTransform(matrix);
            textureView.setScaleX(1.000001f);
        }
    }

    /**
     * Holds the frame size reported by onVideoSizeChanged; the rotation and pixel ratio reported
     * there are not kept.
     */
    private static class VideoSize {

        private final int width;
        private final int height;

        VideoSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}

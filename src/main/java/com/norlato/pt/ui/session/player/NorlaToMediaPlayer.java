/*
 * Wraps an ExoPlayer that drives a single TrackRenderer and turns its callbacks into a smaller
 * MediaPlayerListener contract. The constructor creates the player, registers this object as its
 * listener and asks the subclass for the renderer through createRenderer. The subclass must later
 * call prepareRenderers to hand that renderer to the player. Transport methods log and forward to
 * the player, and the state callback reports entry into the ready state through onReady. Decoder,
 * crypto and player errors are wrapped in the nested exception types so the listener can tell
 * asset, decoding, crypto and other playback failures apart.
 */
package com.norlato.pt.ui.session.player;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norlato.core.logging.Logger;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;

public abstract class NorlaToMediaPlayer implements ExoPlayer.Listener, com.google.android.exoplayer.n {

    /**
     * Each nested exception only wraps its cause. The type itself tells the listener which kind of
     * failure occurred.
     */
    public static class DecoderException extends Exception {

        DecoderException(@NonNull Throwable error) {
            super(error);
        }
    }

    public static class AssetException extends Exception {

        /**
         * Source of the media that failed, so a listener can identify the broken asset.
         */
        private final Uri uri;

        AssetException(Throwable error, @NonNull Uri uri) {
            super(error);
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }

    }

    public static class PlaybackException extends Exception {

        PlaybackException(@NonNull Throwable error) {
            super(error);
        }

    }

    public static class CryptoException extends Exception {

        CryptoException(@NonNull Throwable error) {
            super(error);
        }
    }

    protected final MediaPlayerListener listener;

    /**
     * Created once by the subclass during construction and reused for preparation and volume
     * messages.
     */
    private final TrackRenderer renderer;
    private final Uri uri;
    private final ExoPlayer player;

    /**
     * Last state seen by onPlayerStateChanged. It starts at 0 and is used to ignore callbacks that
     * repeat the same state.
     */
    private int playbackState;
    /**
     * Cached so getVolume returns the last value set without asking the player.
     */
    private float volume = 1.0f;

    protected NorlaToMediaPlayer(@NonNull Context context, @NonNull Uri uri, @Nullable MediaPlayerListener listener) {
        this.listener = listener;
        this.uri = uri;
        // The first argument is the renderer count, matching the single renderer this class
        // prepares.
        this.player = ExoPlayer.Factory.newInstance(1, 100, 1000);
        this.player.a(this);

        // createRenderer runs while this constructor executes, before the subclass's own field
        // initializers and constructor body. Implementations must therefore rely only on the
        // context and uri arguments.
        this.renderer = createRenderer(context, uri);
    }

    protected void prepareRenderers() {
        player.prepare(renderer);
    }

    protected abstract TrackRenderer createRenderer(@NonNull Context context, @NonNull Uri uri);

    public void seekTo(long timeMs) {
        Logger.debug(toString(), "Seek to position: %s", timeMs);
        player.seekTo(timeMs);
    }

    public void pause() {
        Logger.debug(toString(), "Stop at position: %s", getCurrentPosition());
        player.setPlayWhenReady(false);
    }

    public void play() {
        Logger.debug(toString(), "Start at position: %s", getCurrentPosition());
        player.setPlayWhenReady(true);
    }

    public void release() {
        Logger.debug(toString(), "Release");
        player.d();
    }

    public void setVolume(float volume) {
        Logger.debug(toString(), "Set Volume: %s", volume);
        this.volume = volume;
        // message type 1 sets the renderer's volume
        player.a(renderer, 1, volume);
    }

    public float getVolume() {
        return volume;
    }

    public long getCurrentPosition() {
        return player.f();
    }

    public boolean isPlayWhenReady() {
        return player.b();
    }

    public boolean isReady() {
        // True only when the state is ready and the same flag that isPlayWhenReady returns is also
        // set.
        return player.a() == ExoPlayer.STATE_READY && player.b();
    }

    public boolean isEnded() {
        return player.a() == ExoPlayer.STATE_ENDED;
    }

    protected ExoPlayer getPlayer() {
        return player;
    }

    protected TrackRenderer getRenderer() {
        return renderer;
    }

    @Override
    public void a(MediaCodecTrackRenderer.DecoderInitializationException e) {
        Logger.error(toString(), "Decoder Initialization Error", e);
        // The error is logged even when no listener is attached; only the notification is skipped.
        if (listener != null) {
            listener.onError(this, new DecoderException(e));
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
    }

    @Override
    public void a(MediaCodec.CryptoException e) {
        Logger.error(toString(), "Crypto Error", e);
        if (listener != null) {
            listener.onError(this, new CryptoException(e));
        }
    }


    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        Logger.debug(toString(), "Player State Changed: playWhenReady = %s, state = %s", playWhenReady, state);

        // Only state transitions are handled. A callback that changes playWhenReady while the
        // state stays ready does not fire onReady again.
        if (playbackState != state) {
            playbackState = state;
            switch (state) {

                case ExoPlayer.STATE_ENDED:
                    break;

                case ExoPlayer.STATE_READY:
                    if (listener != null) {
                        listener.onReady(this);
                    }
                    break;

                case ExoPlayer.STATE_BUFFERING:

                case ExoPlayer.STATE_IDLE:
                default:
                    break;

            }
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        Logger.error(toString(), "Player Error", e);
        if (listener != null) {
            // An unrecognized input format or a file data source failure means the media file
            // itself is unusable, so it is reported as an AssetException carrying the uri. Every
            // other cause becomes a PlaybackException.
            if (e.getCause() instanceof com.google.android.exoplayer.extractor.ExtractorSampleSource.UnrecognizedInputFormatException ||
                e.getCause() instanceof com.google.android.exoplayer.upstream.FileDataSource.FileDataSourceException) {
                listener.onError(this, new AssetException(e, uri));
            } else {
                listener.onError(this, new PlaybackException(e));
            }
        }
    }

}

/*
 * Hosts video playback in a frame layout: a TextureView shows frames from the nested
 * ExoVideoPlayer, with an optional centered play button, a loading spinner, a pressed-state
 * foreground layer and an optional border or circular clip. Attributes read at construction set
 * these options, the aspect ratio used when measuring and an optional starting URI. Playback is
 * built only once the texture has a surface: onSurfaceTextureAvailable prepares the player, binds
 * the URI and surface and seeks to the saved position, while onSurfaceTextureDestroyed records the
 * position and releases the engine. Clicks toggle play and pause, audio focus changes pause or
 * duck the player, and a posted runnable reports progress while playing.
 */
package com.norlato.pt.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.norlato.core.logging.Logger;
import com.norlato.core.util.HandlerUtils;
import com.norlato.core.ui.ViewUtils;
import com.norlato.player.exception.AssetException;
import com.norlato.player.exception.CryptoException;
import com.norlato.player.exception.DecoderException;
import com.norlato.player.exception.PlaybackException;
import com.norlato.pt.AppResources;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.R;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.FileDataSource;

/**
 * Serves as its own click listener and as the texture's surface listener. The player wrapper is
 * created once and kept for the view's life, while the engine inside it is created and released
 * again with each surface.
 */
public class NorlaToVideoView extends FrameLayout implements TextureView.SurfaceTextureListener, View.OnClickListener {

    /**
     * When false, clicks do nothing and no foreground selector layer is added; read once from
     * attributes.
     */
    private boolean playbackControlsEnabled;
    /**
     * When true, dispatchDraw clips the children to the largest centered circle and draws the
     * border as a circle.
     */
    private boolean circular;
    /**
     * Reset and rebuilt in place on every circular draw rather than allocated per frame.
     */
    private final Path clipPath = new Path();

    /**
     * When true, applyVideoSize scales the texture so the video covers the whole view, cutting off
     * the overflowing dimension.
     */
    private boolean cropToFill;

    /**
     * Stroke width in pixels; zero or less turns the border off. Half of it is also the inset that
     * keeps the stroke inside the view.
     */
    private float borderWidth;
    private final Paint borderPaint = new Paint();
    /**
     * Drives onMeasure; becomes null when the attribute holds a value no constant matches, and
     * onMeasure then passes the parent's specs through.
     */
    private AspectRatio aspectRatio = AspectRatio.RATIO_16x9;

    /**
     * Kept so that each new surface can prepare the player with the same source.
     */
    private Uri uri;

    private ImageView playButtonView;
    /**
     * Whether the play button reappears on pause, stop and completion; attributes set it only when
     * controls are enabled.
     */
    private boolean showPlaybackControls;

    private ProgressBar progressBar;
    private boolean showProgressWhileLoading;

    /**
     * Outlives individual surfaces; its engine is recreated by prepare() after release() drops it.
     */
    private final ExoVideoPlayer player;
    private TextureView textureView;
    /**
     * The requested volume, remembered so that regaining focus can undo ducking.
     */
    private float volume = 1f;
    /**
     * Gates only the focus request in play(); pause, stop, release and completion abandon focus
     * regardless.
     */
    private boolean requestsAudioFocus;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Logger.debug(NorlaToVideoView.this.toString(), "AudioFocus Changed: %s", focusChange);

            switch (focusChange) {
                // Permanent loss gives focus up as well as pausing, so playback stays paused until
                // play() asks again.
                case AudioManager.AUDIOFOCUS_LOSS:
                    audioManager.abandonAudioFocus(audioFocusListener);
                    player.pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    player.pause();
                    break;
                // Ducks to a fifth of the requested volume, e.g. 0.5 becomes 0.1, without pausing.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    player.setVolume(volume * 0.2f);
                    break;
                // Restores the stored volume before resuming, undoing any earlier ducking.
                case AudioManager.AUDIOFOCUS_GAIN:
                    player.setVolume(volume);
                    player.start();
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    player.start();
                    break;
                default:
                    break;
            }
        }
    };

    private PreparedListener preparedListener;
    private CompletionListener completionListener;
    private ProgressListener progressListener;
    private PlayPauseListener playPauseListener;
    private ErrorListener errorListener;

    /**
     * Position in milliseconds to resume from when the next surface appears; written when a
     * surface is destroyed and when instance state is restored.
     */
    private long savedPosition;

    /**
     * Reports position and duration, then reposts itself using the listener's position field as
     * the delay. It stops rescheduling as soon as no listener is set or playback is not playing,
     * so it must be posted again after each pause, prepare or play.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressListener != null) {
                if (isPlaying()) {
                    progressListener.onProgress(player.getCurrentPosition(), player.getDuration());
                    HandlerUtils.postDelayed(this, progressListener.position);
                }
            }
        }
    };

    public NorlaToVideoView(Context context) {
        this(context, null);
    }

    /**
     * Falls back to the theme's videoViewStyle attribute for default styling.
     */
    public NorlaToVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.videoViewStyle);
    }

    /**
     * Order matters: the player and texture view must exist before loadAttributes, which
     * configures the audio renderer choice and may call setUri.
     */
    public NorlaToVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOnClickListener(this);
        // Skipped in the layout editor, which leaves audioManager null there.
        if (!isInEditMode()) {
            audioManager = (AudioManager) NorlaToApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        }

        player = new ExoVideoPlayer(context);
        player.setListener(new ExoVideoPlayer.PlayerListener() {
            @Override
            public void onVideoSizeChanged(ExoVideoPlayer videoPlayer, int width, int height, int unappliedRotationDegrees,
                                           float pixelWidthHeightRatio) {
                // Besides sizing, this is what makes the texture visible again after
                // onSurfaceTextureAvailable hid it.
                applyVideoSize(width, height);
            }

            @Override
            public void onPrepared(ExoVideoPlayer videoPlayer) {
                // Runs on every change into the ready state, not only the first, so progress
                // polling is restarted after buffering as well.
                if (progressListener != null) {
                    HandlerUtils.post(progressRunnable);
                }

                if (preparedListener != null) {
                    preparedListener.onPrepared();
                }

                // Counterpart of the spinner shown in onSurfaceTextureAvailable when
                // showProgressWhileLoading is set.
                ViewUtils.hide(progressBar);
            }

            @Override
            public void onError(ExoVideoPlayer videoPlayer, Exception e) {
                if (errorListener != null) errorListener.onError(e);
            }

            @Override
            public void onCompletion(ExoVideoPlayer videoPlayer) {
                // Playback has ended, so polling stops here rather than waiting for the runnable
                // to notice.
                HandlerUtils.removeCallbacks(progressRunnable);

                if (showPlaybackControls) {
                    playButtonView.setVisibility(VISIBLE);
                }

                if (completionListener != null) completionListener.onComplete();

                audioManager.abandonAudioFocus(audioFocusListener);
            }
        });

        // Added first so every later child, including the spinner and play button, draws above the
        // video.
        textureView = new TextureView(context);

        // Deliberately a hair above 1 rather than exactly 1.
        textureView.setScaleX(1.000001f);
        textureView.setSurfaceTextureListener(this);

        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(context);
        // Stays hidden until onSurfaceTextureAvailable shows it, and only when
        // showProgressWhileLoading is set.
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);

        loadAttributes(context, attrs, defStyleAttr);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // The numeric indexes must match the order of entries in the NorlaToVideoView styleable
        // array; reordering the attributes silently changes which value each line reads.
        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleable.NorlaToVideoView, defStyleAttr, 0);

        try {
            circular = a.getBoolean(4, false);
            playbackControlsEnabled = a.getBoolean(6, true);
            // The foreground layer is added after the texture and spinner so its selector draws
            // over them; the play button created later in setPlayButtonIcon lands above it.
            if (playbackControlsEnabled) {
                // Foreground layer drawing the pressed-state selector over the video.
                FrameLayout foregroundLayout = new FrameLayout(getContext());
                foregroundLayout.setForeground(
                        ContextCompat.getDrawable(getContext(), R.drawable.background_selector)
                );
                addView(foregroundLayout);

                this.showPlaybackControls = a.getBoolean(10, true);
            }

            this.cropToFill = a.getBoolean(3, false);
            this.borderWidth = a.getDimension(2, 0);

            this.showProgressWhileLoading = a.getBoolean(11, false);

            this.requestsAudioFocus = a.getBoolean(8, false);

            // Must be set before setUri below, because setSource reads this flag when it builds
            // the audio renderer.
            final boolean useCustomAudioRenderer = a.getBoolean(5, true);
            player.setUseCustomAudioRenderer(useCustomAudioRenderer);

            // Defaults to the floating action button icon, so a button is created unless the
            // attribute resolves to an id of zero or less.
            setPlayButtonIcon(a.getResourceId(7, R.drawable.fs_core_fab_play));

            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setColor(a.getColor(1, Color.WHITE));

            // -1 means unset and maps to 16:9; any other value is looked up by AspectRatio value,
            // e.g. 0 gives 1:1 and an unmatched value gives null.
            int ratio = a.getInt(0, -1);
            aspectRatio = (ratio == -1) ? AspectRatio.RATIO_16x9 : AspectRatio.fromValue(ratio);

            String uri = a.getString(12);
            // At construction the texture has no surface yet, so setUri only stores the URI and
            // onSurfaceTextureAvailable prepares playback later.
            if (!TextUtils.isEmpty(uri)) {
                setUri(Uri.parse(uri));
            }
        } finally {
            // In finally so the TypedArray is returned even if a read or setUri throws.
            a.recycle();
        }
    }

    /**
     * Each call with a positive id creates and adds a new button and points playButtonView at it;
     * ids of zero or less leave the current button as is.
     */
    public void setPlayButtonIcon(int resId) {
        if (resId > 0) {
            if (resId == R.drawable.fs_core_fab_play) {
                // special case the fab.
                playButtonView = new FloatingActionButton(getContext());
            } else {
                playButtonView = new ImageView(getContext());
            }

            playButtonView.setImageResource(resId);
            playButtonView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Starts hidden; pause, stop, completion and setShowPlaybackControls decide when it
            // appears.
            playButtonView.setVisibility(GONE);
            addView(playButtonView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    /**
     * When the surface already exists, playback is rebuilt at once in the required order: prepare
     * creates an engine if needed, setSource builds new renderers, and setSurface comes last
     * because it targets the video renderer setSource just made.
     */
    public void setUri(Uri uri) {
        this.uri = uri;
        if (textureView.isAvailable()) {
            player.prepare();
            player.setSource(uri);
            player.setSurface(new Surface(textureView.getSurfaceTexture()));
        }
    }

    /**
     * Focus is requested as transient with ducking allowed, and the listener above reacts to later
     * changes.
     */
    public void play() {
        if (requestsAudioFocus)
            audioManager.requestAudioFocus(
                    audioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
            );

        playButtonView.setVisibility(GONE);
        // prepare() creates an engine only when none exists, so while a surface is live this
        // reuses the current one.
        player.prepare();
        player.start();
        // If the engine is not yet playing, the runnable ends after one check; onPrepared posts it
        // again once the ready state arrives.
        HandlerUtils.post(progressRunnable);
    }

    /**
     * Unlike pause, the player's stop also rewinds to the start, so the next play begins at zero.
     */
    public void stop() {
        player.stop();

        if (showPlaybackControls) {
            playButtonView.setVisibility(VISIBLE);
        }

        HandlerUtils.removeCallbacks(progressRunnable);
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    public void pause() {
        player.pause();

        if (showPlaybackControls) {
            playButtonView.setVisibility(VISIBLE);
        }

        HandlerUtils.removeCallbacks(progressRunnable);
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    /**
     * Drops the engine but keeps the wrapper, its listener and this view's state, so a later
     * surface or setUri can rebuild playback.
     */
    public void release() {
        HandlerUtils.removeCallbacks(progressRunnable);
        player.stop();
        player.releasePlayer();

        audioManager.abandonAudioFocus(audioFocusListener);
    }

    public void setVolume(float volume) {
        this.volume = volume;
        player.setVolume(volume);
    }

    /**
     * Shows the button only when enabled and not currently playing; hiding here uses INVISIBLE
     * where the other paths use GONE.
     */
    public void setShowPlaybackControls(boolean show) {
        showPlaybackControls = show;
        playButtonView.setVisibility((showPlaybackControls && !isPlaying()) ? VISIBLE : INVISIBLE);
    }

    public void setOnPreparedListener(PreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    public void setOnCompletionListener(CompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setOnPlayPauseListener(PlayPauseListener playPauseListener) {
        this.playPauseListener = playPauseListener;
    }

    public void setOnErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    /**
     * Derives one dimension from the other using aspectRatio. If both modes are EXACTLY, both are
     * UNSPECIFIED, or aspectRatio is null, the incoming specs pass through unchanged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode  = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int width  = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // Width wins when it is bounded and height is loose; height wins when it is bounded and
        // width is loose. Both AT_MOST counts as the width case because it is checked first.
        final boolean combinedSpecsAtMost  = (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) && (heightMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.AT_MOST);
        final boolean combinedSpecsDefined = (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY) && (widthMode == MeasureSpec.UNSPECIFIED || widthMode == MeasureSpec.AT_MOST);

        int finalWidth, finalHeight;

        if ((combinedSpecsAtMost || combinedSpecsDefined) && aspectRatio != null) {
            if (combinedSpecsAtMost) {
                finalWidth = width;

                switch (aspectRatio) {
                    case RATIO_1x1:
                        finalHeight = width;
                        break;
                    case RATIO_16x9:
                    default:
                        // Integer arithmetic truncates, e.g. width 1080 gives 1080 * 9 / 16 = 607.
                        finalHeight = width * 9 / 16;
                        break;
                }

                // Width keeps its original mode while height is forced EXACTLY so children get the
                // derived size.
                widthMeasureSpec  = MeasureSpec.makeMeasureSpec(finalWidth,  widthMode);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);
            } else {
                finalHeight = height;

                switch (aspectRatio) {
                    case RATIO_1x1:
                        finalWidth = height;
                        break;
                    case RATIO_16x9:
                    default:
                        // For example height 900 gives 900 * 16 / 9 = 1600.
                        finalWidth = height * 16 / 9;
                        break;
                }

                widthMeasureSpec  = MeasureSpec.makeMeasureSpec(finalWidth,  MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight, heightMode);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * @see #applyVideoSize(int, int)
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The texture stays hidden until applyVideoSize, called on the first size report, has
        // applied any crop transform.
        textureView.setVisibility(INVISIBLE);

        // Same prepare, source, surface order as setUri; the previous engine was released with the
        // old surface, so prepare builds a fresh one.
        player.prepare();
        player.setSource(uri);
        player.setSurface(new Surface(surface));
        // Resumes 50 ms before the saved position, clamped at zero: 3000 resumes at 2950, 30
        // resumes at 0.
        player.seekTo(Math.max(0, savedPosition - 50));

        if (showProgressWhileLoading) {
            ViewUtils.show(progressBar);
        }
    }

    /**
     * The texture stretches the frame to the view's bounds, so scaling the short-changed axis
     * about the center restores the video's shape and lets it overflow. With cropToFill off the
     * transform is left alone and the video fills the view stretched.
     */
    private void applyVideoSize(int width, int height) {
        if (cropToFill) {
            float widthRatio = width;
            float heightRatio = height;

            float viewWidth = this.getWidth();
            float viewHeight = this.getHeight();

            float scaleX = 1.0f;
            float scaleY = 1.0f;

            // Example: a 1920x1080 video in a 1080x1080 view has 1.78 >= 1, so scaleX =
            // (1080/1080) / (1080/1920) = 1.78 and the sides overflow. A 1080x1920 video in a
            // 1080x607 view takes this branch: scaleY = (1080/1080) / (607/1920) = 3.16.
            if (widthRatio / heightRatio < viewWidth / viewHeight) {
                scaleY = (viewWidth / widthRatio) / (viewHeight / heightRatio);
            } else {
                scaleX = (viewHeight / heightRatio) / (viewWidth / widthRatio);
            }

            Matrix matrixTransform = new Matrix();
            matrixTransform.setScale(scaleX, scaleY, viewWidth / 2f, viewHeight / 2f);

            textureView.setTransform(matrixTransform);
        }

        // Runs whether or not cropping applies, ending the hidden period started in
        // onSurfaceTextureAvailable.
        textureView.setVisibility(VISIBLE);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        textureView.setVisibility(VISIBLE);
        // Captured before release(), which drops the engine and would make the position read as 0.
        savedPosition = player.getCurrentPosition();
        // if we're at the end, set the new position to 0
        if (savedPosition == player.getDuration()) {
            savedPosition = 0;
        }
        // release() also stops progress polling and abandons focus; the wrapper survives for the
        // next surface.
        release();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onClick(View v) {
        // Toggling goes through this view's own pause() and play(), so the button, progress
        // polling and audio focus follow; playPauseListener is told only if that call returned
        // without throwing.
        try {
            if (playbackControlsEnabled) {
                if (player.isPlaying()) {
                    pause();

                    if (playPauseListener != null) playPauseListener.onPause();
                } else {
                    play();

                    if (playPauseListener != null) playPauseListener.onPlay();
                }
            }
        } catch (Exception e) {
            // Exceptions from the toggle or the listener are logged and swallowed, so a failed tap
            // leaves the view as it is.
            Logger.logException("NorlaToVideoView", e);
        }
    }

    /**
     * Children draw first, clipped when circular, then the border is stroked on top so the video
     * never covers it.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        final int w = canvas.getWidth();
        final int h = canvas.getHeight();

        final int cx = w / 2;
        final int cy = h / 2;

        // The circle fits the shorter side, e.g. a 300x200 canvas gives radius 100.
        final int radius = Math.min(w, h) / 2;

        if (circular) {
            clipPath.reset();
            clipPath.addCircle(cx, cy, radius, Path.Direction.CW);

            // save and restore confine the clip to the children so the border drawn afterwards is
            // not clipped.
            canvas.save();
            {
                canvas.clipPath(clipPath);

                super.dispatchDraw(canvas);
            }
            canvas.restore();
        } else {
            super.dispatchDraw(canvas);
        }

        if (borderWidth > 0) {
            if (circular) {
                // A stroke is centred on its path, so shrinking by half the width keeps it inside:
                // width 8 and radius 100 gives 96, spanning 92 to 100.
                canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
            } else {
                canvas.drawRect(borderWidth / 2f,
                        borderWidth / 2f,
                        w - borderWidth / 2f,
                        h - borderWidth / 2f,
                        borderPaint);
            }
        }
    }

    /**
     * Carries the playback position in milliseconds alongside the parent's saved state.
     */
    private static class SavedState extends BaseSavedState {

        private long position;

        SavedState(Parcelable parcelable) {
            super(parcelable);
        }

        private SavedState(Parcel in) {
            super(in);
            // Must be read in the order writeToParcel writes it: parent state first, then the
            // position.
            position = in.readLong();
        }

        public long getPosition() {
            return position;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeLong(position);
        }

        /**
         * Required by Parcelable so the system can recreate this state from a parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        // getCurrentPosition is capped at the duration, so equality below reliably detects a
        // finished video and saves 0 instead.
        ss.position = player.getCurrentPosition();
        // if we're at the end, set the new position to 0
        if (ss.position == player.getDuration()) {
            ss.position = 0;
        }

        return ss;
    }

    /**
     * The restored position is not applied to the player here; it takes effect when the next
     * surface becomes available.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        savedPosition = ss.getPosition();
    }

    /**
     * Its private position field is read by progressRunnable as the delay between reports.
     */
    public static abstract class ProgressListener {
        private long position;

        /**
         * Called repeatedly while the video is playing.
         */
        public abstract void onProgress(long position, long duration);
    }

    public interface PreparedListener {
        void onPrepared();
    }

    public interface CompletionListener {
        void onComplete();
    }

    public interface PlayPauseListener {
        void onPlay();
        void onPause();
    }

    public interface ErrorListener {
        void onError(Exception e);
    }

    /**
     * Each value matches the integer the aspect-ratio attribute uses, looked up by fromValue.
     */
    private enum AspectRatio {
        RATIO_1x1(0),
        RATIO_16x9(1);

        private int value;

        AspectRatio(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null when no constant carries the value.
         */
        public static AspectRatio fromValue(int value) {
            AspectRatio finalValue = null;

            for (AspectRatio ratio : AspectRatio.values()) {
                if (value == ratio.getValue()) {
                    finalValue = ratio;
                    break;
                }
            }

            return finalValue;
        }
    }

    /**
     * Wraps one engine that can be created and released repeatedly; each method touching it does
     * nothing while it is absent. It receives engine and renderer callbacks itself and forwards
     * readiness, completion, size changes and errors to one PlayerListener.
     */
    public static class ExoVideoPlayer
            implements ExoPlayer.Listener, MediaCodecAudioTrackRenderer.EventListener, MediaCodecVideoTrackRenderer.EventListener {

        public interface PlayerListener {
            void onPrepared(ExoVideoPlayer player);
            void onVideoSizeChanged(ExoVideoPlayer player, int width, int height, int unappliedRotationDegrees,
                                    float pixelWidthHeightRatio);
            void onError(ExoVideoPlayer player, Exception e);

            void onCompletion(ExoVideoPlayer player);
        }

        private final Context context;
        private ExoPlayer exoPlayer;
        private PlayerListener listener;
        /**
         * Rebuilt on every setSource; setSurface and setVolume always target the latest pair.
         */
        private TrackRenderer audioRenderer, videoRenderer;

        /**
         * Last state seen, so repeated callbacks carrying the same state do not fire listeners
         * again.
         */
        private int playbackState;
        private boolean useCustomAudioRenderer;

        /**
         * ExoVideoPlayer is a minimal implementation which provides basics needed for video
         * playback.
         *
         * In order to use this:
         *
         * <ul>
         *     <li>Set a listener using {@link #setListener(PlayerListener)} if interested in events</li>
         *     <li>Call {@link #prepare()}.</li>
         *     <li>Call {@link #setSource(Uri)} with the requested resource</li>
         *     <li>Call {@link #setSurface} with an appropriate Surface</li>
         *     <li>When play / pause is required call {@link #start()} / {@link #pause()}</li>
         *     <li>On completion {@link #releasePlayer()} should be called</li>
         * </ul>
         */
        ExoVideoPlayer(Context context) {
            this.context = context;
        }

        /**
         * Creates the engine only when none exists, so repeated calls reuse the current one.
         */
        public void prepare() {
            if (exoPlayer == null) {
                exoPlayer = ExoPlayer.Factory.newInstance(2, 100, 1000);
                exoPlayer.a(this);
            }
        }

        public void setUseCustomAudioRenderer(boolean useCustomAudioRenderer) {
            this.useCustomAudioRenderer = useCustomAudioRenderer;
        }

        public void releasePlayer() {
            if (exoPlayer != null) {
                exoPlayer.e();
                exoPlayer = null;
            }
        }

        public void setListener(PlayerListener listener) {
            this.listener = listener;
        }

        /**
         * Does nothing until prepare() has made an engine. Each call builds a new sample source
         * shared by both renderers, picks the audio renderer from useCustomAudioRenderer and hands
         * the engine video first, then audio.
         */
        public void setSource(Uri uri) {
            if (exoPlayer != null) {
                final ExtractorSampleSource sample = new ExtractorSampleSource(
                        uri,
                        new DefaultUriDataSource(context, "MediaPlayer"),
                        new DefaultAllocator(10240),
                        2621440,
                        new Extractor[] {
                            new com.google.android.exoplayer.extractor.b.e()
                        }
                );

                videoRenderer = new MediaCodecVideoTrackRenderer(
                        context,
                        sample,
                        MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING,
                        500,
                        null,
                        false,
                        new Handler(),
                        this,
                        50,
                        false
                );

                // Both choices get the same arguments; only the renderer class differs.
                if (useCustomAudioRenderer) {
                    audioRenderer = new NorlaToAudioRenderer(
                            sample,
                            null,
                            true,
                            new Handler(),
                            this
                    );
                } else {
                    audioRenderer = new MediaCodecAudioTrackRenderer(
                            sample,
                            null,
                            true,
                            new Handler(),
                            this
                    );
                }
                exoPlayer.prepare(new TrackRenderer[] {videoRenderer, audioRenderer});
            }
        }

        /**
         * Needs setSource to have built videoRenderer first, otherwise the surface is not
         * delivered.
         */
        public void setSurface(Surface surface) {
            if (exoPlayer != null && videoRenderer != null) {
                exoPlayer.a(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
            }
        }

        public void start() {
            if (exoPlayer != null) {
                if (exoPlayer.b() == ExoPlayer.STATE_ENDED)
                    exoPlayer.seekTo(0);
                // Only asks to play when ready; onPlayerStateChanged reports readiness to the
                // listener.
                exoPlayer.setPlayWhenReady(true);
            }
        }

        public void pause() {
            if (exoPlayer != null) {
                exoPlayer.setPlayWhenReady(false);
            }
        }

        public void stop() {
            if (exoPlayer != null) {
                exoPlayer.d();
                // Rewinding here is why the next start plays from the beginning.
                exoPlayer.seekTo(0);
            }
        }

        public void seekTo(long ms) {
            if (exoPlayer != null) {
                exoPlayer.seekTo(ms);
            }
        }

        public long getCurrentPosition() {
            long finalValue = 0;

            if (exoPlayer != null) {
                // Capped at the duration so callers can detect the end by equality, e.g. a raw
                // 10020 with duration 10000 returns 10000.
                finalValue = Math.min(exoPlayer.g(), getDuration());
            }

            return finalValue;
        }

        public long getDuration() {
            long finalValue = 0;

            if (exoPlayer != null) {
                finalValue = exoPlayer.f();
            }

            return finalValue;
        }

        /**
         * Requires an engine, and the checks exclude STATE_ENDED and STATE_IDLE, so a buffering or
         * ready engine can count as playing.
         */
        public boolean isPlaying() {
            return exoPlayer != null
                    && exoPlayer.c()
                    && exoPlayer.b() != ExoPlayer.STATE_ENDED
                    && exoPlayer.b() != ExoPlayer.STATE_IDLE;
        }

        public void setVolume(float volume) {
            // No effect before setSource has built an audio renderer.
            if (exoPlayer != null && audioRenderer != null) {
                exoPlayer.a(audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, volume);
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // A READY reached again after buffering calls onPrepared again, while repeated
            // callbacks with an unchanged state are ignored.
            if (this.playbackState != playbackState) {
                this.playbackState = playbackState;
                switch (playbackState) {
                    case ExoPlayer.STATE_READY:
                        if (listener != null) listener.onPrepared(this);
                        break;
                    case ExoPlayer.STATE_ENDED:
                        if (listener != null) listener.onCompletion(this);
                        break;
                }
            }
        }

        @Override
        public void onDroppedFrames(int trackIndex, long presentationTimeUs) {

        }

        @Override
        public void onPlayWhenReadyCommitted() {
            Logger.debug("NorlaToVideoView", "onPlayWhenReadyCommitted");
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // Logged even when no listener is set to receive the wrapped error.
            Logger.error("NorlaToVideoView", "ExoPlayer Error", e);

            if (listener != null) {
                // An unrecognized input format or a FileDataSourceException
                // is reported as an AssetException.
                if (e.getCause() instanceof ExtractorSampleSource.UnrecognizedInputFormatException ||
                    e.getCause() instanceof FileDataSource.FileDataSourceException) {
                    listener.onError(this, new AssetException(e));
                } else {
                    listener.onError(this, new PlaybackException(e));
                }
            }
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            if (listener != null) {
                listener.onVideoSizeChanged(this, width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
            }
        }

        @Override
        public void onDrawnToSurface(Surface surface) {
            // nothing for now.
        }

        @Override
        public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
            Logger.error("NorlaToVideoView", "onDecoderInitializationError", e);

            if (listener != null) {
                // Decoder setup failures reach the listener wrapped in DecoderException.
                listener.onError(this, new DecoderException(e));
            }
        }

        @Override
        public void onCryptoError(MediaCodec.CryptoException e) {
            Logger.error("NorlaToVideoView", "onCryptoError", e);

            if (listener != null) {
                listener.onError(this, new CryptoException(e));
            }
        }

        @Override
        public void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            Logger.debug("NorlaToVideoView", "Decoder %s initialized real: %d dur: %d", decoderName, initializedTimestampMs, initializationDurationMs);
        }

        @Override
        public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
            // Audio track failures are logged only and not forwarded to the listener.
            Logger.error("NorlaToVideoView", "onAudioTrackInitializationError", e);
        }

        @Override
        public void onAudioTrackWriteError(AudioTrack.WriteException e) {
            Logger.error("NorlaToVideoView", "onAudioTrackWriteError", e);
        }

        @Override
        public void onAudioTrackUnderrun(int extraMediaCodecQueueSize, long elapsedMs, long lastInputTimeUs) {

        }
    }

}

/*
 * Implements a video widget: a FrameLayout that stacks a TextureView, a progress spinner, an
 * optional click selector, a dark overlay and a play button, and drives an ExoVideoPlayer. The
 * player's life follows the texture. When the SurfaceTexture becomes available, the player is
 * prepared, given the stored uri and type, attached to a new Surface and seeked to savedPosition.
 * When the texture is destroyed, the position is saved and the player released. play, pause, stop
 * and click toggling update the player, the overlay and the button, start or cancel the progress
 * poller, and request or abandon audio focus. onMeasure forces the configured aspect ratio,
 * dispatchDraw optionally clips to a circle and strokes a border, and the saved instance state
 * carries the playback position across view recreation.
 */
package com.norlato.pt.ui.common.video;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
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
import com.norlato.core.threading.ThreadRunner;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.pt.AppStyleables;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.R;

public class NorlaToVideoView extends FrameLayout implements TextureView.SurfaceTextureListener, View.OnClickListener
{
    /**
     * Values match the integer aspect ratio attribute. fromValue returns null for an unmatched
     * value, and a null aspectRatio turns off ratio sizing in onMeasure.
     */
    private enum AspectRatio
    {
        RATIO_1x1(0), RATIO_16x9(1);

        private int value;

        AspectRatio(int i)
        {
            value = i;
        }

        public int getValue()
        {
            return value;
        }

        public static AspectRatio fromValue(int value)
        {
            for (AspectRatio ar : values()) if (value == ar.getValue()) return ar;
            return null;
        }

    }

    public interface PreparedListener
    {
        void onPrepared();
    }

    public interface CompletionListener
    {
        void onCompletion();
    }

    /**
     * progressPoller reads intervalMs as the delay between successive onProgress calls.
     */
    public abstract static class ProgressListener
    {
        private long intervalMs;

        public abstract void onProgress(long elapsed, long total);
    }

    public interface PlayPauseListener
    {
        void onPlay();

        void onPause();
    }

    public interface ErrorListener
    {
        void onError(Exception exception);
    }

    private TextureView textureView;
    private ProgressBar progressBar;
    private ImageView playButton;
    private View overlay;

    private PreparedListener preparedListener;
    private CompletionListener completionListener;
    private ProgressListener progressListener;
    private PlayPauseListener playPauseListener;
    private ErrorListener errorListener;

    /**
     * Created once per view. The ExoPlayer inside it is built and released many times as the
     * texture comes and goes.
     */
    private final ExoVideoPlayer player;

    private boolean circular;
    private boolean clickToToggle;
    private boolean cropToFill;
    private boolean showPlaybackControls;
    private boolean useAudioFocus;
    private float strokeWidth;

    private boolean showProgress;

    private final Path clipPath = new Path();
    private final Paint strokePaint = new Paint();

    private AspectRatio aspectRatio = AspectRatio.RATIO_16x9; //default
    private Uri videoUri;
    /**
     * Stays -1 until loadVideo or setUri sets a type.
     */
    private int videoType = -1; //unknown video type
    /**
     * Position in milliseconds to resume from. releasePlayer and onRestoreInstanceState set it,
     * and the next onSurfaceTextureAvailable seeks to it.
     */
    private long savedPosition;
    /**
     * The requested volume, kept as the base for ducking and restored on focus gain.
     */
    private float volume = 1;
    /**
     * Set by a click that pauses. While set, play returns early, so code-driven play cannot
     * override the user's pause; the next click clears it.
     */
    private boolean pausedByUser;
    private AudioManager audioManager;
    /**
     * Wraps the current SurfaceTexture; it is released and replaced whenever a new texture
     * arrives.
     */
    private Surface surface;

    public NorlaToVideoView(Context context)
    {
        this(context, null);
    }

    public NorlaToVideoView(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.videoViewStyle);
    }

    public NorlaToVideoView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setOnClickListener(this);
        // In edit mode audioManager stays null.
        if (!isInEditMode()) audioManager = (AudioManager) NorlaToApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        player = new ExoVideoPlayer(context);
        player.setListener(new ExoVideoPlayer.PlayerListener2()
        {
            @Override
            public void onBuffering(ExoVideoPlayer player)
            {
                // The spinner appears here and in onSurfaceTextureAvailable only when showProgress
                // is set, but onReady fades it out regardless.
                if (showProgress) ViewAnimations.fadeIn(progressBar);
            }

            @Override
            public void onReady(ExoVideoPlayer player)
            {
                // Polling starts when the player becomes ready, and only if a progress listener is
                // registered at that moment.
                if (progressListener != null) ThreadRunner.post(progressPoller);
                if (preparedListener != null) preparedListener.onPrepared();
                ViewAnimations.fadeOut(progressBar);
            }

            @Override
            public void onEnded(ExoVideoPlayer player)
            {
                // Polling stops, the button returns if controls are shown, and audio focus is
                // abandoned whether or not useAudioFocus was set.
                ThreadRunner.cancel(progressPoller);
                if (showPlaybackControls) playButton.setVisibility(View.VISIBLE);
                if (completionListener != null) completionListener.onCompletion();
                audioManager.abandonAudioFocus(audioFocusListener);
            }

            @Override
            public void onVideoSizeChanged(final ExoVideoPlayer player, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio)
            {
                // Video dimensions come in here, so the crop transform is recomputed whenever the
                // stream's size changes.
                updateTransform(width, height);
            }

            @Override
            public void onError(ExoVideoPlayer player, Exception e)
            {
                if (errorListener != null) errorListener.onError(e);
            }
        });

        textureView = new TextureView(context);
        textureView.setScaleX(1.000001f);
        textureView.setSurfaceTextureListener(this);
        // Children draw in the order added: the texture at the bottom, then the spinner, then what
        // readAttributes adds (click selector, overlay, play button) on top.
        addView(textureView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        addView(progressBar, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);

        // Runs last because it adds the remaining children above the texture and may call setUri,
        // which needs textureView to exist.
        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr)
    {
        // The numeric indexes below refer to positions in the AppStyleables.NorlaToVideoView array
        // and must follow its order.
        final TypedArray array = context.obtainStyledAttributes(attrs, AppStyleables.NorlaToVideoView, defStyleAttr, 0);
        try
        {
            circular = array.getBoolean(4, false);
            clickToToggle = array.getBoolean(5, true);
            // showPlaybackControls is read only here, so without click toggling it stays false
            // unless setShowPlaybackControls is called.
            if (clickToToggle)
            {
                FrameLayout frameLayout = new FrameLayout(getContext());
                frameLayout.setForeground(ContextCompat.getDrawable(getContext(), R.drawable.background_selector));
                addView(frameLayout);
                showPlaybackControls = array.getBoolean(9, true);
            }
            cropToFill = array.getBoolean(3, false);
            strokeWidth = array.getDimension(2, 0);

            showProgress = array.getBoolean(10, false);
            useAudioFocus = array.getBoolean(7, false);

            overlay = new View(context);
            overlay.setBackgroundResource(R.color.dark3);
            // Covers the video until play hides it.
            overlay.setVisibility(VISIBLE);
            addView(overlay, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

            setPlayButtonIcon(array.getResourceId(6, R.drawable.fs_core_fab_play));

            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setColor(array.getColor(1, Color.WHITE));

            int aspectRatioValue = array.getInt(0, -1);
            // -1 means the attribute is absent, which gives 16:9. Any other value that matches no
            // ratio yields null.
            this.aspectRatio = (aspectRatioValue == -1) ? AspectRatio.RATIO_16x9 : AspectRatio.fromValue(aspectRatioValue);

            String videoUri = array.getString(11);
            // The texture is not available yet during construction, so this just records the uri
            // and type for onSurfaceTextureAvailable.
            if (!TextUtils.isEmpty(videoUri)) setUri(Uri.parse(videoUri));
            restartAtEnd = array.getBoolean(8, false);
        }
        finally
        {
            array.recycle();
        }
    }

    public void setPlayButtonIcon(int resId)
    {
        // A zero or negative id adds no button. Each valid call adds a new button child and makes
        // playButton point to it.
        if (resId > 0)
        {
            // The default play icon is shown in a FloatingActionButton; any other drawable is
            // shown in a plain ImageView.
            if (resId == R.drawable.fs_core_fab_play)
            {
                playButton = new FloatingActionButton(getContext());
            }
            else
            {
                playButton = new ImageView(getContext());
            }
            playButton.setImageResource(resId);
            playButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            playButton.setVisibility(GONE);
            addView(playButton, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    public void setUri(Uri uri)
    {
        // setUri always selects type 0, the progressive extractor source.
        loadVideo(uri, 0); // extractor-based source
    }

    public void loadVideo(Uri uri, int videoType)
    {
        videoUri = uri;
        this.videoType = videoType;

        // If the texture is not ready, nothing is built now; onSurfaceTextureAvailable later uses
        // the stored uri and type. An existing surface is reused rather than replaced.
        if (textureView.isAvailable())
        {
            player.prepare();
            player.setSource(uri, videoType);
            if (surface == null) surface = new Surface(textureView.getSurfaceTexture());
            player.setSurface(surface);
        }
    }

    public void play()
    {
        if (pausedByUser) return; // Don't play the video if the user paused it.

        if (useAudioFocus)
        {
            // Asks for transient focus that allows ducking; the result of the request is not
            // checked.
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }

        overlay.setVisibility(GONE);
        playButton.setVisibility(GONE);
        // Ensures a player exists, for example after releasePlayer, before asking it to play.
        player.prepare();
        player.play();
        // The poller reschedules itself only while isPlaying is true, so posting it here is
        // harmless if playback has not yet started.
        ThreadRunner.post(progressPoller);
    }

    public void stop()
    {
        // ExoVideoPlayer.stop also rewinds to 0, so the next play starts from the beginning,
        // unlike after pause.
        player.stop();
        if (showPlaybackControls)
        {
            playButton.setVisibility(VISIBLE);
            overlay.setVisibility(VISIBLE);
        }
        ThreadRunner.cancel(progressPoller);
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    public void pause()
    {
        player.pause();
        if (showPlaybackControls)
        {
            playButton.setVisibility(VISIBLE);
            overlay.setVisibility(VISIBLE);
        }
        ThreadRunner.cancel(progressPoller);
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    public void reload()
    {
        // Re-runs loadVideo with the last uri and type, so a source is set again only if the
        // texture is available.
        loadVideo(videoUri, videoType);
    }

    public void destroy()
    {
        releasePlayer();
    }

    public void releasePlayer()
    {
        ThreadRunner.cancel(progressPoller);
        // ExoVideoPlayer clamps the position to the duration, so at the end both values compare
        // equal. For example, position 30000 with duration 30000 stores 0; restartAtEnd stores 0
        // from any position.
        savedPosition = player.getCurrentPosition();
        if(savedPosition == player.getDuration() || restartAtEnd) savedPosition = 0;
        player.stop();
        player.release();
        audioManager.abandonAudioFocus(audioFocusListener);
    }


    public void setVolume(float volume)
    {
        this.volume = volume;
        player.setVolume(volume);
    }

    public void setShowPlaybackControls(boolean showPlaybackControls)
    {
        this.showPlaybackControls = showPlaybackControls;
        // Hidden uses INVISIBLE here, which keeps the button's layout space, while other paths use
        // GONE.
        playButton.setVisibility(this.showPlaybackControls && !isPlaying() ? View.VISIBLE : View.INVISIBLE);
    }

    public void setOnPreparedListener(PreparedListener listener)
    {
        preparedListener = listener;
    }

    public void setOnCompletionListener(CompletionListener listener)
    {
        completionListener = listener;
    }

    public void setProgressListener(ProgressListener listener)
    {
        progressListener = listener;
    }

    public void setOnPlayPauseListener(PlayPauseListener listener)
    {
        playPauseListener = listener;
    }

    public void setOnErrorListener(ErrorListener listener)
    {
        errorListener = listener;
    }

    public boolean isPlaying()
    {
        return player.isPlaying();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // A side is the driver when it is bounded and the other is free or only capped. For
        // example, width EXACTLY 1080 with height UNSPECIFIED gives a height of 1080*9/16 = 607 by
        // integer division. If both are AT_MOST, the width drives. If both are EXACTLY, the specs
        // pass through unchanged.
        boolean widthDriven = (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) && (heightMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.AT_MOST);
        boolean heightDriven = (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY) && (widthMode == MeasureSpec.UNSPECIFIED || widthMode == MeasureSpec.AT_MOST);
        if ((widthDriven || heightDriven) && aspectRatio != null)
        {
            if (widthDriven)
            {
                switch (aspectRatio)
                {
                    case RATIO_1x1:
                        heightSize = widthSize; //1:1 ratio
                        break;
                    case RATIO_16x9:
                        heightSize = (widthSize * 9) / 16; //16:9 ratio
                        break;
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
            }
            else
            {
                switch (aspectRatio)
                {
                    case RATIO_1x1:
                        widthSize = heightSize;  //1:1 ratio
                        break;
                    case RATIO_16x9:
                        // For example, a height of 720 gives a width of 720*16/9 = 1280.
                        widthSize = (heightSize * 16) / 9; //16:9 ratio
                        break;
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void updateTransform(int videoWidth, int videoHeight)
    {
        if (cropToFill)
        {
            float scaleX = 1.0f;
            float scaleY = 1.0f;
            float viewWidth = getWidth();
            float viewHeight = getHeight();
            // A TextureView stretches the video to fill the view, so one axis is scaled up to undo
            // the distortion and crop the overflow. For example, a 1920x1080 video in a 1000x1000
            // view gives scaleX = (1000/1080)/(1000/1920) ≈ 1.78 around the centre, trimming the
            // sides.
            float videoRatio = (float) videoWidth / videoHeight;
            float viewRatio = viewWidth / viewHeight;

            if (videoRatio < viewRatio)
            {
                scaleY = (viewWidth / videoWidth) / (viewHeight / videoHeight);
            }
            else
            {
                scaleX = (viewHeight / videoHeight) / (viewWidth / videoWidth);
            }

            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY, viewWidth / 2, viewHeight / 2);
            textureView.setTransform(matrix);
        }
        // The texture hidden in onSurfaceTextureAvailable is shown again here, once the video size
        // is known, whether or not cropping applies.
        textureView.setVisibility(VISIBLE);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
    {
        // The setup order matters: the player must exist before a source and surface can be given,
        // and the seek applies to that new source. The texture stays hidden until updateTransform
        // runs.
        textureView.setVisibility(INVISIBLE);
        player.prepare();
        player.setSource(videoUri, videoType);
        // Releases the previous Surface before wrapping the new texture.
        if (surface != null) surface.release();
        surface = new Surface(surfaceTexture);
        player.setSurface(surface);
        // For example, a saved 12000 ms resumes at 11950; a saved 30 ms clamps to 0.
        player.seekTo(Math.max(0L, savedPosition - 50L)); // start 50ms before the saved position
        if (showProgress) ViewAnimations.fadeIn(progressBar);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) { }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
    {
        textureView.setVisibility(VISIBLE);
        // Saves the position before the player is released, so the next available texture resumes
        // from it. Returning true lets the TextureView release the SurfaceTexture itself.
        releasePlayer();
        if (surface != null)
        {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) { }

    /**
     * Reports position and duration, then reposts itself after intervalMs. It stops once playback
     * is not playing or no listener is set.
     */
    private Runnable progressPoller = new Runnable()
    {
        @Override
        public void run()
        {
            if (progressListener != null)
            {
                if(isPlaying())
                {
                    progressListener.onProgress(player.getCurrentPosition(), player.getDuration());
                    ThreadRunner.postDelayed(this, progressListener.intervalMs);
                }
            }
        }
    };

    /**
     * These calls go to the player directly, bypassing the view's play and pause, so pausedByUser,
     * the overlay, the button and the poller are not updated.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {
            Logger.log(NorlaToVideoView.this.toString(), "AudioFocus Changed: %s", focusChange);
            switch (focusChange)
            {
                case AudioManager.AUDIOFOCUS_GAIN:
                    player.setVolume(volume);
                    player.play();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    audioManager.abandonAudioFocus(audioFocusListener);
                    player.pause();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    player.pause();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Ducks to a fifth of the requested volume, for example 0.5 becomes 0.1;
                    // AUDIOFOCUS_GAIN later restores it.
                    player.setVolume(0.2f * volume);
                    break;

                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    player.play();
                    break;
            }
        }
    };

    @Override
    public void onClick(View view)
    {
        try
        {
            if(clickToToggle)
            {
                // Buffering counts as playing here, so a click while buffering pauses.
                if (player.isPlaying())
                {
                    pausedByUser = true;
                    pause();
                    if (playPauseListener != null) playPauseListener.onPause();
                }
                else
                {
                    pausedByUser = false;
                    play();
                    if (playPauseListener != null) playPauseListener.onPlay();
                }
            }
        }
        catch (Exception e)
        {
            // Any exception from toggling is logged instead of propagating out of the click.
            Logger.logException("NorlaToVideoView", e);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        int cx = width / 2;
        int cy = height / 2;

        // Half the shorter side, so the circle fits inside a non-square view.
        int radius = Math.min(width, height) / 2;

        if (circular)
        {
            //Clip canvas to circle
            clipPath.reset();
            clipPath.addCircle(cx, cy, radius, Path.Direction.CW);

            canvas.save();

            canvas.clipPath(clipPath);
            // Children draw inside the circle; restore removes the clip so the border below is not
            // cut off.
            super.dispatchDraw(canvas);

            canvas.restore();
        }
        else
        {
            super.dispatchDraw(canvas);
        }

        // Draw border
        if (strokeWidth > 0)
        {
            if (circular)
            {
                // Inset by half the stroke so the whole stroke lies inside the circle; for
                // example, radius 100 with stroke 4 draws at 98, covering 96 to 100.
                canvas.drawCircle(cx, cy, radius - (strokeWidth / 2), strokePaint);
            }
            else
            {
                // Inset by half the stroke on every side for the same reason, keeping the border
                // inside the view's bounds.
                canvas.drawRect(strokeWidth / 2, strokeWidth / 2, width - strokeWidth / 2, height - strokeWidth / 2, strokePaint);
            }
        }
    }

    /**
     * When set from XML, releasePlayer stores 0 so the video restarts from the beginning next
     * time.
     */
    private boolean restartAtEnd;

    /**
     * Adds the playback position to the view's saved state. The parcel constructor must read
     * fields in the order writeToParcel writes them.
     */
    private static class SavedState extends View.BaseSavedState
    {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };

        private long savedPosition;

        SavedState(Parcelable state)
        {
            super(state);
        }

        private SavedState(Parcel in)
        {
            super(in);
            savedPosition = in.readLong();
        }

        public long getSavedPosition()
        {
            return savedPosition;
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeLong(savedPosition);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        Parcelable parcelable = super.onSaveInstanceState();

        SavedState savedState = new SavedState(parcelable);
        savedState.savedPosition = player.getCurrentPosition();
        // A finished video saves 0, so a recreated view starts from the beginning.
        if(savedState.savedPosition == player.getDuration()) savedState.savedPosition = 0; // if saved position is equal to duration, force 0

        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // State of another type goes unchanged to the superclass.
        if (!(state instanceof SavedState))
        {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Applied when the next SurfaceTexture becomes available, through the seek in
        // onSurfaceTextureAvailable.
        savedPosition = savedState.getSavedPosition();
    }
}

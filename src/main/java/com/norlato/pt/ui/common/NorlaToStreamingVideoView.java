/*
 * Plays a video source through a VideoPlayer that renders into a TextureView. Over the video are
 * stacked a dark overlay, a loading spinner, an optional clickable foreground and a play button.
 * Construction reads the NorlaToVideoView attributes and creates the player. setSource prepares
 * the player, and startPlayback, pausePlayback and stopPlayback drive it while requesting or
 * abandoning audio focus. A PlayerListener reacts to player state codes by toggling the overlay,
 * spinner and play button and by firing the prepared and completion callbacks, while
 * progressUpdater reposts itself on ThreadRunner during playback. saveState records the position
 * and releases the player; resumePlayback recreates and re-prepares it, then seeks back.
 */
package com.norlato.pt.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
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
import com.norlato.core.ui.ViewUtils;
import com.norlato.player.video.VideoPlayer;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.R;

/**
 * Serves as its own SurfaceTextureListener, to hand the surface to the player, and as its own
 * click listener, to toggle playing and pausing.
 */
public class NorlaToStreamingVideoView extends FrameLayout implements TextureView.SurfaceTextureListener, View.OnClickListener {
	/**
	 * Created by initPlayer and set back to null by release; most methods check it for null, so
	 * they do nothing to the player after release.
	 */
	private VideoPlayer player;

	private TextureView textureView;
	private ProgressBar loadingIndicator;

	// --- Interfaces

	/**
	 * Callback for when a player is prepared.
	 */
	public interface PreparedListener {
		/**
		 * This runs once when a player is prepared.
		 */
		void onPrepared();
	}

	/**
	 * Callback for when a player is finished.
	 */
	public interface CompletionListener {
		/**
		 * This runs once when a player has completed playing a source.
		 */
		void onCompletion();
	}

	/**
	 * Callback for reporting player progress.
	 */
	public static abstract class ProgressListener {
		/**
		 * The approximate rate at which progress is reported.
		 */
		private long reportedPosition;

		/**
		 * This runs periodically according to the value set in reportedPosition.
		 *
		 * @param currentPosition Current position in milliseconds.
		 * @param duration        Total duration in milliseconds.
		 */
		public abstract void onProgress(long currentPosition, long duration);
	}

	/**
	 * Callback for PlayPause events
	 */
	public interface PlayPauseListener {
		/**
		 * This runs once when a video starts playback manually.
		 */
		void onPlay();

		/**
		 * This runs once when a video is paused manually.
		 */
		void onPause();
	}

	/**
	 * Maps the integer values of the aspect ratio attribute to constants; fromValue returns null
	 * for any other integer, which makes onMeasure skip aspect sizing.
	 */
	private enum AspectRatio {
		RATIO_1x1(0), RATIO_16x9(1);

		private int value;

		private AspectRatio(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static AspectRatio fromValue(int val) {
			for (AspectRatio ratio : AspectRatio.values()) {
				if (val == ratio.getValue()) {
					return ratio;
				}
			}
			return null;
		}
	}

	/**
	 * Kept across saveState and resumePlayback; seekTo also updates it.
	 */
	private long position;
	/**
	 * Set in saveState from isPlaying, so resumePlayback can tell whether to start playing again
	 * or only seek.
	 */
	private boolean resumeOnRestore;

	private AspectRatio aspectRatio = AspectRatio.RATIO_16x9;
	private boolean circleClip, clickToToggle, fillScreen, showPlaybackControls, showLoadingOnResume, seekToStartOnReady, lowerVolumeOnDuck;
	private float borderWidth;
	private final Path clipPath = new Path();
	private final Paint borderPaint = new Paint();
	/**
	 * -1 means no source has been set; resumePlayback re-prepares only when a URL and a type other
	 * than -1 are stored.
	 */
	private int sourceType = -1;
	/**
	 * Base volume kept so that regaining focus can restore it after ducking.
	 */
	private float volume = 1f;
	private String sourceUrl;
	private PlayPauseListener playPauseListener;

	private PreparedListener preparedListener;
	private CompletionListener completionListener;
	private ProgressListener progressListener;

	private View overlay;
	private ImageView playButton;

	private AudioManager audioManager;

	public NorlaToStreamingVideoView(Context context) {
		this(context, null);
	}

	public NorlaToStreamingVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.videoViewStyle);
	}

	public NorlaToStreamingVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnClickListener(this);

		// In edit mode, as in a layout preview, the audio service is not fetched and audioManager
		// stays null.
		if (!isInEditMode()) {
			audioManager = (AudioManager) NorlaToApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
		}

		// Children are added from bottom to top: the video surface, the overlay and the spinner
		// here, then the optional click foreground and the play button in initAttributes, so each
		// later view draws over the video.
		textureView = new TextureView(context);
		textureView.setScaleX(1.000001f);
		textureView.setSurfaceTextureListener(this);
		addView(textureView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		overlay = new View(context);
		overlay.setBackgroundResource(R.color.dark3);
		overlay.setVisibility(View.VISIBLE);
		addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

		loadingIndicator = new ProgressBar(context);
		loadingIndicator.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.teal1),
				PorterDuff.Mode.SRC_IN);
		addView(loadingIndicator, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));

		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);

		initAttributes(context, attrs, defStyle);

		// Runs last, after every child view exists, because the player's listener and surface
		// setup touch textureView, overlay and playButton.
		initPlayer();
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.NorlaToVideoView, defStyle, 0);

		try {
			circleClip = styled.getBoolean(4, false);
			// Defaults to true; the selector foreground is added and showPlaybackControls is read
			// only when it is on, so otherwise the button stays hidden unless
			// setShowPlaybackControls is called.
			clickToToggle = styled.getBoolean(6, true);
			if (clickToToggle) {
				FrameLayout foreground = new FrameLayout(getContext());
				foreground.setForeground(ContextCompat.getDrawable(getContext(), R.drawable.background_selector));
				addView(foreground);
				showPlaybackControls = styled.getBoolean(10, true);
			}

			fillScreen = styled.getBoolean(3, false);
			borderWidth = styled.getDimension(2, 0);
			showLoadingOnResume = styled.getBoolean(11, false);
			lowerVolumeOnDuck = styled.getBoolean(8, false);
			// Creates the play button; a resource id of 0 or less leaves playButton null.
			setPlayButtonIcon(styled.getResourceId(7, R.drawable.fs_core_fab_play));
			seekToStartOnReady = styled.getBoolean(9, true);
			borderPaint.setStrokeWidth(borderWidth);
			borderPaint.setColor(styled.getColor(1, android.graphics.Color.WHITE));
			int ratio = styled.getInt(0, -1);
			// A missing attribute (-1) falls back to 16:9, and any unknown value leaves
			// aspectRatio null.
			aspectRatio = ratio == -1 ? AspectRatio.RATIO_16x9 : AspectRatio.fromValue(ratio);
		} finally {
			styled.recycle();
		}
	}


	/**
	 * @param resId the resource id of a drawable
	 */
	public void setPlayButtonIcon(int resId) {
		// Each call with a positive id adds another button view. The default play icon gets a
		// FloatingActionButton and any other drawable a plain ImageView, and it starts GONE until
		// state changes or a pause show it.
		if (resId > 0) {
			if (resId == R.drawable.fs_core_fab_play) {
				playButton = new FloatingActionButton(getContext());
			} else {
				playButton = new ImageView(getContext());
			}
			playButton.setImageResource(resId);
			playButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			playButton.setVisibility(View.GONE);
			addView(playButton, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
	}

	/**
	 * The source is stored so resumePlayback can prepare it again; it is prepared right away only
	 * while a player exists.
	 */
	public void setSource(String sourceOrPath, int sourceType) {
		this.sourceUrl = sourceOrPath;
		this.sourceType = sourceType;

		if (player != null) {
			player.prepare(getContext(), sourceOrPath, sourceType);
		}
	}

	public void startPlayback() {
		// With lowerVolumeOnDuck set, transient focus that allows ducking is requested, otherwise
		// full focus; later changes arrive at audioFocusListener.
		if (lowerVolumeOnDuck) {
			audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		} else {
			audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}

		playButton.setVisibility(View.GONE);

		overlay.setVisibility(View.GONE);

		if (player != null) {
			player.play();
		}

		// Starts the progress loop; progressUpdater stops reposting once no listener is set or the
		// player is not playing.
		ThreadRunner.post(progressUpdater);
	}

	/**
	 * Stop playback and no longer respond to focus gain
	 */
	public void stopPlayback() {
		if (player != null) {
			player.stop();
		}
		// Unlike pausePlayback, this leaves the overlay as it is.
		if (showPlaybackControls) {
			playButton.setVisibility(View.VISIBLE);
		}

		ThreadRunner.cancel(progressUpdater);
		audioManager.abandonAudioFocus(audioFocusListener);
	}

	/**
	 * Pause playback and no longer respond to focus gain
	 */
	public void pausePlayback() {
		if (player != null) {
			player.pause();
		}

		overlay.setVisibility(View.VISIBLE);

		if (showPlaybackControls) {
			playButton.setVisibility(View.VISIBLE);
		}

		ThreadRunner.cancel(progressUpdater);
		audioManager.abandonAudioFocus(audioFocusListener);
	}

	/**
	 * Release all resources held by this view.
	 */
	public void release() {
		// Cancelled first so no pending progress callback outlives the player.
		ThreadRunner.cancel(progressUpdater);

		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}

		audioManager.abandonAudioFocus(audioFocusListener);
	}

	/**
	 * Seek to a position in the current source.
	 */
	public void seekTo(long position) {
		// Stored even without a player, so a later resumePlayback seeks to it.
		this.position = position;

		if (player != null) {
			player.seekTo(position);
		}
	}

	/**
	 * Set the volume of the player.
	 *
	 * @param volume A number between 0.0 (silent) and 1.0 (maximum volume)
	 */
	public void setVolume(float volume) {
		this.volume = volume;

		if (player != null) {
			player.setVolume(volume);
		}
	}

	/**
	 * Set whether the video should show a play button when stopped/paused. This can also be set in XML.
	 *
	 * @param showPlaybackControls Show a play button when stopped/paused.
	 */
	public void setShowPlaybackControls(boolean showPlaybackControls) {
		this.showPlaybackControls = showPlaybackControls;
		// Hidden here with INVISIBLE, which still takes layout space, while the other paths use
		// GONE.
		playButton.setVisibility(showPlaybackControls && !isPlaying() ? VISIBLE : INVISIBLE);
	}

	/**
	 * Set the callback to be called when the media source is prepared.
	 *
	 * @param listener a <code>NorlaToStreamingVideoView.PreparedListener</code>
	 */
	public void setOnPreparedListener(PreparedListener listener) {
		preparedListener = listener;
	}

	/**
	 * Set the callback to be called when the media source has completed playing.
	 *
	 * @param listener a <code>NorlaToStreamingVideoView.CompletionListener</code>
	 */
	public void setOnCompletionListener(CompletionListener listener) {
		completionListener = listener;
	}

	/**
	 * Set a listener for progress updates.
	 *
	 * @param listener a <code>NorlaToStreamingVideoView.ProgressListener</code>
	 */
	public void setProgressListener(ProgressListener listener) {
		progressListener = listener;
	}

	/**
	 * Set a listener to receive play/pause callbacks.
	 *
	 * @param listener a <code>NorlaToStreamingVideoView.PlayPauseListener</code>
	 */
	public void setOnPlayPauseListener(PlayPauseListener listener) {
		playPauseListener = listener;
	}

	/**
	 * @return True if the player is currently playing.  False if paused or not yet started.
	 */
	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	/**
	 * Create a new player
	 */
	private void initPlayer() {
		// Guarded so that repeated calls, as from resumePlayback, keep an existing player instead
		// of creating a second one.
		if (player == null) {
			player = new VideoPlayer();

			player.addListener(new VideoPlayer.PlayerListener() {
				@Override
				public void onStateChanged(boolean playWhenReady, int state) {
					Logger.log("PLAYER", "state: " + state);
					if (state == 4) {
						if (progressListener != null) {
							ThreadRunner.post(progressUpdater);
						}
						// Fires only at position 0, so reaching state 4 again after a seek
						// elsewhere does not repeat the prepared callback.
						if (preparedListener != null && player != null && player.getCurrentPosition() == 0) {
							preparedListener.onPrepared();
						}

						overlay.setVisibility(View.GONE);
						ViewUtils.hide(loadingIndicator);

						// The overlay was just hidden and is restored when not playing, so a
						// prepared but idle video stays covered with the play button showing.
						if (!isPlaying()) {
							overlay.setVisibility(View.VISIBLE);
							if (showPlaybackControls) {
								playButton.setVisibility(View.VISIBLE);
							}
						} else if (seekToStartOnReady) {
							// Goes through seekTo, so position is also reset to 0 for later
							// resumes.
							seekTo(0L);
						}
					} else if (state == 5) {
						// On state 5 the progress loop is cancelled, the video is covered, the
						// completion callback runs and audio focus is given up.
						ThreadRunner.cancel(progressUpdater);

						overlay.setVisibility(View.VISIBLE);

						if (showPlaybackControls) {
							playButton.setVisibility(View.VISIBLE);
						}

						if (completionListener != null) {
							completionListener.onCompletion();
						}
						audioManager.abandonAudioFocus(audioFocusListener);
					} else if (state == 3) {
						// State 3 covers the video and shows the spinner; a later state 4 hides
						// both again.
						overlay.setVisibility(View.VISIBLE);
						ViewUtils.show(loadingIndicator);
					} else if (state == 1) {
						if (showPlaybackControls) {
							// Through setShowPlaybackControls, the button appears only if the
							// player is not playing.
							setShowPlaybackControls(true);
						}
					}
				}

				@Override
				public void onError(Exception e) {
					e.printStackTrace();
				}

				@Override
				public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
					applyVideoScale(width, height);
				}
			});

			// If the texture surface already exists it is attached now; otherwise
			// onSurfaceTextureAvailable attaches it later.
			if (textureView != null && textureView.isAvailable()) {
				player.setSurface(new Surface(textureView.getSurfaceTexture()));
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		int specHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Width bounded while height is free or only capped: height is derived from width.
		boolean widthDrivesHeight =
				(widthSpecMode == MeasureSpec.AT_MOST || widthSpecMode == MeasureSpec.EXACTLY)
						&& (heightSpecMode == MeasureSpec.UNSPECIFIED || heightSpecMode == MeasureSpec.AT_MOST);

		// Width free or capped while height is bounded: width is derived from height. When both
		// flags hold, as with AT_MOST on both sides, the width-driven branch wins.
		boolean dimensionsUndefined =
				(widthSpecMode == MeasureSpec.UNSPECIFIED || widthSpecMode == MeasureSpec.AT_MOST)
						&& (heightSpecMode == MeasureSpec.AT_MOST || heightSpecMode == MeasureSpec.EXACTLY);

		if ((widthDrivesHeight || dimensionsUndefined) && aspectRatio != null) {
			if (widthDrivesHeight) {
				switch (aspectRatio) {
					case RATIO_1x1:
						specHeight = specWidth;
						break;
					case RATIO_16x9:
						// Integer math: a width of 1080 gives 1080 * 9 / 16 = 607.
						specHeight = specWidth * 9 / 16;
						break;
				}
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(specWidth, widthSpecMode);
				// The derived height is forced EXACTLY so the FrameLayout keeps the ratio.
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY);
			} else {
				switch (aspectRatio) {
					case RATIO_1x1:
						specWidth = specHeight;
						break;
					case RATIO_16x9:
						// A height of 900 gives 900 * 16 / 9 = 1600, forced EXACTLY below.
						specWidth = specHeight * 16 / 9;
						break;
				}
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(specHeight, heightSpecMode);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * If fillScreen is true, then use matrix transformations to fill as much screen as possible while maintaining aspect ratio.
	 */
	private void applyVideoScale(int videoWidth, int videoHeight) {
		// Without fillScreen no transform is set on the texture.
		if (fillScreen) {
			// Scale video if aspect ratio changes
			float scaleX = 1f, scaleY = 1f;

			final float w = getWidth();
			final float h = getHeight();

			if (((float) videoWidth / videoHeight) < (w / h)) {
				scaleX = (w / videoWidth) / (h / videoHeight);
			} else {
				scaleY = (h / videoHeight) / (w / videoWidth);
			}

			final Matrix matrix = new Matrix();
			// Only one axis gets a factor other than 1, and the scale pivots on the view center,
			// so any overflow is split evenly between opposite edges.
			matrix.setScale(scaleX, scaleY, w / 2, h / 2);
			textureView.setTransform(matrix);
		}
	}

	/**
	 * Resume playback after a state save if possible.
	 */
	public void resumePlayback() {
		// Creates a fresh player if release cleared it, attaching the surface if the texture is
		// still available.
		initPlayer();

		if (player != null && sourceUrl != null && sourceType != -1) {
			player.prepare(getContext(), sourceUrl, sourceType);
		}

		if (showLoadingOnResume) {
			ViewUtils.show(loadingIndicator);
		}

		// resumeOnRestore decides between resuming at the saved position and only seeking back; a
		// saved 30 seeks to max(0, 30 - 50) = 0, and 2000 seeks to 1950.
		if (resumeOnRestore) {
			player.seekTo(position);
			startPlayback();
		} else {
			player.seekTo(Math.max(0, position - 50));
		}
	}

	/**
	 * Store the state of the current player and release resources.
	 */
	public void saveState() {
		if (player != null) {
			position = player.getCurrentPosition();

			// A position at or past the duration is reset to 0, so a finished video resumes from
			// the start.
			if (position >= player.getDuration()) {
				position = 0;
			}

			resumeOnRestore = isPlaying();
		}

		// Runs even without a player, which still cancels progress updates and abandons focus.
		release();
	}

	private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			Logger.log(NorlaToStreamingVideoView.this.toString(), "AudioFocus Changed: %s", focusChange);

			// Focus changes are ignored once release has cleared the player.
			if (player != null) {
				switch (focusChange) {
					case AudioManager.AUDIOFOCUS_GAIN:
						// Full focus regained restores the stored volume, undoing any duck, and
						// resumes playback.
						player.setVolume(volume);

						playButton.setVisibility(INVISIBLE);
						player.play();
						break;
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
						if (lowerVolumeOnDuck) {
							// A volume of 1.0 drops to 0.2 until focus returns.
							player.setVolume(volume * 0.2f);
						}
						break;
					case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
						playButton.setVisibility(INVISIBLE);
						player.play();
						break;
					case AudioManager.AUDIOFOCUS_LOSS:
						// Permanent loss abandons the focus request so no later gain arrives;
						// transient loss below only pauses and keeps the request, so a later gain
						// resumes play.
						audioManager.abandonAudioFocus(audioFocusListener);
						player.pause();

						if (showPlaybackControls) {
							playButton.setVisibility(View.VISIBLE);
						}
						break;
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
						player.pause();

						if (showPlaybackControls) {
							playButton.setVisibility(View.VISIBLE);
						}
						break;
					default:
						break;
				}
			}
		}
	};

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		if (player != null) {
			// Covers the case where initPlayer ran before the texture was available.
			player.setSurface(new Surface(surface));
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	@Override
	public void onClick(View v) {
		// Any exception is logged rather than thrown, so a tap cannot crash the view.
		try {
			if (clickToToggle && player != null) {
				if (player.isPlaying()) {
					pausePlayback();
					if (playPauseListener != null) {
						playPauseListener.onPause();
					}
				} else {
					// In playback state 1 the stored URL and type are prepared again before
					// playing.
					if (player.getPlaybackState() == 1) {
						player.prepare(getContext(), sourceUrl, sourceType);
					}
					startPlayback();
					if (playPauseListener != null) {
						playPauseListener.onPlay();
					}
				}
			}
		} catch (Exception e) {
			Logger.log("NorlaToHLSVideoView", e);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		final int w = canvas.getWidth();
		final int h = canvas.getHeight();
		final int x = w / 2;
		final int y = h / 2;
		// Half the smaller side: a 400x300 canvas gives center (200, 150) and radius 150.
		final int r = Math.min(w, h) / 2;

		if (circleClip) {
			clipPath.reset();
			clipPath.addCircle(x, y, r, Path.Direction.CW);
			// Saved and restored around the children only, so the border below is drawn outside
			// the clip and on top.
			canvas.save();
			canvas.clipPath(clipPath);
			super.dispatchDraw(canvas);
			canvas.restore();
		} else {
			super.dispatchDraw(canvas);
		}

		if (borderWidth > 0) {
			if (circleClip) {
				// Insetting by half the border keeps the centered stroke inside: radius 150 with
				// border 4 draws at 148, reaching out to 150.
				canvas.drawCircle(x, y, r - borderWidth / 2f, borderPaint);
			} else {
				// The same half-width inset keeps all four sides of the stroke inside the canvas.
				canvas.drawRect(borderWidth / 2f, borderWidth / 2f, w - borderWidth / 2f, h - borderWidth / 2f, borderPaint);
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reposts only while a listener exists and the player is playing, so the loop ends by
			// itself when playback stops; the delay comes from the listener's reportedPosition.
			if (progressListener != null && isPlaying()) {
				progressListener.onProgress(player.getCurrentPosition(), player.getDuration());
				ThreadRunner.postDelayed(this, progressListener.reportedPosition);
			}
		}
	};
}

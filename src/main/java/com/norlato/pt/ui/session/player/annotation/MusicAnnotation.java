/*
 * A tappable music strip in the session player that shows the current track's cover art, title and
 * artist, and dims or badges itself according to music playback, network connectivity and session
 * pause state. While attached it registers with the MusicController singleton and runs a network
 * monitor, and it drops both on detach. Music connection callbacks add or remove a media
 * controller callback. Each playback, metadata, disabled or offline change funnels into
 * refreshState, which reloads the cover, picks dimmed or normal text styles and rewrites the
 * labels. A session pause hides the strip, and a tap logs an analytics event and asks the player
 * controller to open music choice.
 */
package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlato.analytics.AnalyticsManager.ViewActionEvent;
import com.norlato.api.domain.playlists.PlaylistDetails;
import com.norlato.api.domain.playlists.PlaylistSource;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.core.network.NetworkChangeMonitor;
import com.norlato.core.network.NetworkUtils;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.core.ui.WindowUtils;
import com.norlato.music.MusicController;
import com.norlato.music.MusicSource;
import com.norlato.music.MusicUtils;
import com.norlato.player.Action;
import com.norlato.pt.R;
import com.norlato.pt.ui.session.player.PlayerController;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Objects;

public class MusicAnnotation extends LinearLayout implements MusicController.StateListener, SessionAnnotation {

	/**
	 * True from the music controller's onDisconnected until the next onConnecting; while set,
	 * refreshState uses the dimmed text styles.
	 */
	private boolean disabled;
	/**
	 * offline mirrors network connectivity, while paused mirrors the session's pause state and
	 * drives visibility only; music playback pause is computed separately inside refreshState.
	 */
	private boolean offline, paused;

	// Layout
	private int savedPaddingRight;

	// Views
	private ImageView albumArt;
	private ImageView offlineIndicator;
	private TextView titleView;
	private TextView artistView;

	// State
	private Session session;
	/**
	 * Injected through setSessionPlayerController and possibly still null when the strip is
	 * tapped, so the click handler checks it before use.
	 */
	private PlayerController sessionPlayerController;

	/**
	 * Connectivity callbacks only flip the offline flag, and setOffline redraws only when the
	 * value actually changes; the monitor runs between onAttachedToWindow and
	 * onDetachedFromWindow.
	 */
	private final NetworkChangeMonitor connectivityListener = new NetworkChangeMonitor(new NetworkChangeMonitor.NetworkChangeListener() {
		@Override
		public void onConnected() {
			setOffline(false);
		}

		@Override
		public void onDisconnected() {
			setOffline(true);
		}

		@Override
		public void onNetworkChanged() {
		}
	});

	/**
	 * Registered in startMusicListening once the music service connects and removed in
	 * onDisconnected; either playback or metadata change redraws the whole state.
	 */
	private final MediaControllerCompat.Callback mediaControllerCallback = new MediaControllerCompat.Callback() {
		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state) {
			refreshState();
		}

		@Override
		public void onMetadataChanged(MediaMetadataCompat metadata) {
			refreshState();
		}
	};

	public MusicAnnotation(Context context) {
		super(context);
		initViews();
	}

	public MusicAnnotation(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public MusicAnnotation(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	/**
	 * Inflates the layout with this view as the parent and caches the four child views; each
	 * constructor calls it, so the fields are set before any callback can arrive.
	 */
	private void initViews() {
		inflate(getContext(), R.layout.v_music_annotation, this);
		albumArt = findViewById(R.id.music_annotation_image);
		offlineIndicator = findViewById(R.id.music_annotation_offline_indicator);
		titleView = findViewById(R.id.music_annotation_title);
		artistView = findViewById(R.id.music_annotation_artist);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The analytics event needs a session and the music-choice action needs a controller; each
		// is checked on its own, so a tap can do either, both or neither.
		setOnClickListener(view -> {
			if (session != null) {
				new ViewActionEvent("Component - Music - Tapped")
						.put("session_id", session.getId())
						.put("session_name", session.getName())
						.put("template_id", session.getTemplateId())
						.put("isFitTest", session.isFitTest())
						.put("isFreestyle", session.hasTemplateId())
						.put("coaching_type", String.valueOf(session.getCoachingType())).send();
			}

			if (sessionPlayerController != null) {
				sessionPlayerController.onAction(Action.CHOOSE_MUSIC);
			}
		});

		// Save paddings to apply when edge-to-edge mode is fitted.
		this.savedPaddingRight = getPaddingRight();
	}

	/**
	 * Update the displayed title/artist
	 *
	 * @param metadata
	 *            - Metadata describing the media to be displayed
	 */
	private void updateTitleAndArtist(MediaDescriptionCompat metadata) {
		// When a stop has been requested the metadata is ignored: the title shows the generic
		// other-music string and the artist line is hidden.
		if (MusicController.getInstance().isStopRequested()) {
			artistView.setVisibility(View.GONE);
			titleView.setText(R.string.music_player_other_music);
		} else {
			artistView.setVisibility(View.VISIBLE);
			CharSequence title = "";
			CharSequence artist = "";

			// A null description leaves the previous text in place; an empty title or subtitle is
			// replaced by the unknown-title or unknown-artist string.
			if (metadata != null) {
				title = metadata.getTitle();
				artist = metadata.getSubtitle();
				title = TextUtils.isEmpty(title) ? getResources().getString(R.string.music_player_title_unknown) : title;
				artist = TextUtils.isEmpty(artist) ? getResources().getString(R.string.music_player_artist_unknown) : artist;

				titleView.setText(title);
				artistView.setText(artist);
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Registration on attach is paired with removal on detach, so the singleton only calls
		// back into an attached view.
		MusicController.getInstance().addStateListener(this);

		// The starting offline state is read directly from NetworkUtils before the monitor starts
		// reporting changes.
		if (!NetworkUtils.isConnected()) {
			setOffline(true);
		}
		connectivityListener.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		MusicController.getInstance().removeStateListener(this);
		connectivityListener.stop();
	}

	@Override
	public void setSessionPlayerController(PlayerController controller) {
		sessionPlayerController = controller;
	}

	@Override
	public void setSession(Session session) {
		this.session = session;
	}

	@Override
	public void onSessionComponentStarted(SessionComponent component) {
		// A component start clears the session pause flag and shows the strip; onSessionPaused
		// below sets it and hides the strip.
		paused = false;
		updateVisibility();
	}

	@Override
	public void onSessionPaused(SessionComponent component) {
		paused = true;
		updateVisibility();
	}

	@Override
	public void onSessionEvent(SectionBoundary sectionBoundary, long millis) {
		// Nothing to do here
	}

	@Override
	public void onSessionSeek(List<Section> sections, boolean scheduled, long newPosition) {
		// Visibility is re-derived from the session pause flag, then each given section is passed
		// to onSessionEvent as a start boundary.
		refreshVisibility();

		// Handle section events
		for (Section section : sections) {
			onSessionEvent(new SectionBoundary(section, true), newPosition);
		}
	}

	private void refreshVisibility() {
		updateVisibility();
	}

	@Override
	public void onSessionPlayerReleased() {
		// Nothing to do here
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Padding is computed from the value captured in onFinishInflate rather than the current
		// padding.
		WindowUtils.applyRightPadding(getContext(), this, savedPaddingRight);
	}

	// ----------------------------------------------------------------------
	// -- Music state callbacks
	// ----------------------------------------------------------------------

	@Override
	public void onConnecting() {
		// Clears the disabled flag; a redraw happens only if the strip was disabled before.
		setDisabled(false);
	}

	@Override
	public void onConnected() {
		// The media controller callback is attached first, then the state is drawn once so the
		// view does not wait for the next change.
		startMusicListening();
	}

	@Override
	public void onConnectionLost() {
	}

	@Override
	public void onDisconnected() {
		// Dims the strip and stops listening to media callbacks until the next onConnected
		// attaches them again.
		setDisabled(true);
		MusicController.getInstance().removeControllerCallback(mediaControllerCallback);
	}

	/**
	 * Start listening to MediaController callbacks and refresh the state.
	 */
	private void startMusicListening() {
		MusicController.getInstance().addControllerCallback(mediaControllerCallback);
		refreshState();
	}

	/**
	 * Picks the cover: the default cover when a stop is requested; for a remote source its image
	 * URL (default as placeholder) or the default if the URL is empty; for a local source its icon
	 * resource; otherwise the default. The offline badge then fades in or out.
	 */
	private void loadCoverArt(final PlaylistSource metadata) {
		// Cancelling first keeps a slower earlier request from landing in albumArt after the new
		// one.
		Picasso.get().cancelRequest(albumArt);

		if (MusicController.getInstance().isStopRequested()) {
			// If the default music or no audio is set, show default cover art
			Picasso.get().load(R.drawable.cover_non)
					.fit().centerCrop()
					.into(albumArt);

		} else {
			if (MusicUtils.isRemoteSource(metadata)) {
				final String imageUrl = ((PlaylistDetails) metadata).getImageUrl();
				if (!TextUtils.isEmpty(imageUrl)) {
					Picasso.get().load(imageUrl)
							.placeholder(R.drawable.cover_non) // Default cover art
							.fit().centerCrop()
							.into(albumArt);
				} else {
					Picasso.get().load(R.drawable.cover_non)
							.fit().centerCrop()
							.into(albumArt);
				}

			} else if (MusicUtils.isLocalSource(metadata)) {
				int icon = ((MusicSource) metadata).getIconRes();
				Picasso.get().load(icon)
						.placeholder(R.drawable.cover_non) // Default cover art
						.fit().centerCrop()
						.into(albumArt);

			} else {
				Picasso.get().load(R.drawable.cover_non)
						.fit().centerCrop()
						.into(albumArt);
			}
		}

		if (shouldShowOfflineIndicator()) {
			ViewAnimations.fadeIn(offlineIndicator);
		} else {
			ViewAnimations.fadeOut(offlineIndicator);
		}
	}

	/**
	 * Set the "disabled" flag that controls whether the Disabled state is
	 * active or not.
	 *
	 * @param disabled
	 *            - The disabled state flag to set
	 */
	private void setDisabled(final boolean disabled) {
		// Skips the redraw when the flag is unchanged, so repeated connecting or disconnecting
		// callbacks cost nothing.
		if (this.disabled != disabled) {
			this.disabled = disabled;
			refreshState();
		}
	}

	/**
	 * Set the "offline" flag that controls whether the Offline indicator is
	 * displayed or not
	 *
	 * @param offline
	 *            - A flag that indicates that we should show the Offline
	 *            indicator
	 */
	private void setOffline(final boolean offline) {
		if (this.offline != offline) {
			this.offline = offline;
			refreshState();
		}
	}

	/**
	 * Return true if the "Offline" indicator should be displayed
	 */
	private boolean shouldShowOfflineIndicator() {
		final PlaylistSource metadata = MusicController.getInstance().getCurrentSource();
		// The badge needs all three: offline, no stop requested, and a source other than
		// MusicSource.NORLATO_SOURCE. Example: offline while playing NORLATO_SOURCE gives false.
		return offline && !MusicController.getInstance().isStopRequested()
				&& !Objects.equals(metadata, MusicSource.NORLATO_SOURCE);
	}

	/**
	 * Update the UI to reflect the current state of music
	 */
	private void refreshState() {
		final PlaybackStateCompat playbackState = MusicController.getInstance().getPlaybackState();
		// A local that shadows the session pause field. It is true only when a playback state
		// exists and is not STATE_PLAYING, so a null state counts as not paused.
		final boolean paused = playbackState != null && playbackState.getState() != PlaybackStateCompat.STATE_PLAYING;
		final PlaylistSource metadata = MusicController.getInstance().getCurrentSource();
		// Dimmed styles apply when the badge shows, when disabled, or when music is paused without
		// a stop request. Example: online, enabled, STATE_PAUSED, no stop gives dimmed; the same
		// with a stop requested gives normal.
		final boolean isWhiteVariant = shouldShowOfflineIndicator() || disabled || (paused && !MusicController.getInstance().isStopRequested());

		loadCoverArt(metadata);

		android.support.v4.widget.TextViewCompat.setTextAppearance(titleView, isWhiteVariant ? R.style.NorlaTo_TextAppearance_Subheading_Light3
				: R.style.NorlaTo_TextAppearance_Subheading_Light1);
		android.support.v4.widget.TextViewCompat.setTextAppearance(artistView, isWhiteVariant ? R.style.NorlaTo_TextAppearance_Body1_Light3
				: R.style.NorlaTo_TextAppearance_Body1_Light2);

		final MediaMetadataCompat mediaMetadata = MusicController.getInstance().getMetadata();
		// Without metadata from the controller, the title and artist labels keep their current
		// text.
		if (mediaMetadata != null) {
			updateTitleAndArtist(mediaMetadata.getDescription());
		}
	}

	private void updateVisibility() {
		if (isPaused()) {
			hide();
		} else {
			show();
		}
	}

	private void show() {
		setVisibility(VISIBLE);
	}

	private void hide() {
		// INVISIBLE keeps the strip's layout space, so siblings do not move when the session
		// pauses.
		setVisibility(INVISIBLE);
	}

	protected boolean isPaused() {
		return paused;
	}
}

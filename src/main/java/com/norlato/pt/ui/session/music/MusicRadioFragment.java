/*
 * Shows the music screen: a card for the current track with play/pause and skip controls, a
 * horizontal station list, one basic playlist tile and a premium upsell banner. Data arrives
 * through listeners held in fields. The playlist listener fills the stations and tile. The
 * controller state listener attaches the media controller callback once the music service
 * connects, and that callback drives the play button, track text and progress bar. Connectivity
 * and purchase status both feed setControlsEnabled and refreshUi, which use view fields set in
 * onViewCreated.
 */
package com.norlato.pt.ui.session.music;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlato.analytics.AnalyticsManager.ViewActionEvent;
import com.norlato.api.domain.AppConfig;
import com.norlato.api.domain.playlists.MusicSourceType;
import com.norlato.api.domain.playlists.PlaylistDetails;
import com.norlato.api.domain.playlists.PlaylistSource;
import com.norlato.api.domain.playlists.StationPlaylist;
import com.norlato.api.domain.purchase.ProgramPurchase;
import com.norlato.core.logging.Logger;
import com.norlato.core.network.NetworkChangeMonitor;
import com.norlato.core.network.NetworkUtils;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.core.ui.fab.FloatingActionButton;
import com.norlato.core.utils.SpannableFormatter;
import com.norlato.music.MusicController;
import com.norlato.music.MusicSource;
import com.norlato.music.MusicUtils;
import com.norlato.music.PlaylistListener;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.common.SnackbarHelper;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.utils.ClickableSpanMovementMethod;
import com.norlato.pt.ui.utils.ColorToggleSpan;
import com.norlato.pt.ui.utils.TransitionScrollAdjuster;
import com.norlato.state.AppConfigManager;
import com.norlato.state.PurchaseManager;
import com.norlato.state.SessionManager;
import com.norlato.tasks.j.PlaylistsResult;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Objects;

/**
 * UI hosting selection of radio stations
 */
public class MusicRadioFragment extends BaseFragment {

	private static final String TAG = "MusicRadioFragment";

	/**
	 * Set by the playlist listener when the station list comes back empty; refreshUi reads it to
	 * show the error text and image and to disable controls.
	 */
	private boolean sourceLoadFailed = false;

	private View currentSourceView;
	private View mediaCard;
	private TextView songName;
	private ImageView errorImage;
	private TextView artistName;
	private TextView playlistName;
	private ImageView coverImage;
	private ProgressBar progressBar;
	private TextView freeTracksDescription;
	private TextView stationsDescription;
	private FloatingActionButton playButton;
	private ImageButton nextButton;
	private MusicSourceAdapter sourceAdapter;
	private PlaylistViewHolder playlistViewHolder;
	private CoordinatorLayout coordinatorLayout;
	private NestedScrollView scrollView;
	private View unlockView;
	private View bottomShadow;
	private ValueAnimator slideAnimator;
	private TransitionScrollAdjuster scrollHelper = new TransitionScrollAdjuster();

	/**
	 * Runs between onStart and onStop; a reconnect reloads sources and re-enables controls, while
	 * a loss shows the offline snackbar and disables them.
	 */
	private final NetworkChangeMonitor networkMonitor = new NetworkChangeMonitor(new NetworkChangeMonitor.NetworkChangeListener() {
		@Override
		public void onNetworkChanged() {
			// Nothing
		}

		@Override
		public void onConnected() {
			onConnectionRestored();
		}

		@Override
		public void onDisconnected() {
			showOfflineState();
		}
	});

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.f_music_radio, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		coordinatorLayout = view.findViewById(R.id.music_radio_coordinator_layout);
		currentSourceView = view.findViewById(R.id.music_radio_current_source);
		progressBar = view.findViewById(R.id.music_current_media_progress);
		artistName = view.findViewById(R.id.music_current_media_artist_name);
		songName = view.findViewById(R.id.music_current_media_song_name);
		coverImage = view.findViewById(R.id.music_current_media_image);
		playlistName = view.findViewById(R.id.music_current_media_playlist_name);
		errorImage = view.findViewById(R.id.music_playlist_error_imageview);
		scrollView = view.findViewById(R.id.scroll_view);

		mediaCard = view.findViewById(R.id.music_current_media_card);
		mediaCard.setOnClickListener(fastForwardListener);

		playButton = view.findViewById(R.id.music_radio_play_button);
		playButton.setOnClickListener((initialFocusCheck) -> onPlayPauseClicked());
		playButton.setIndeterminate(false);
		playButton.hideProgressAnimated();

		nextButton = view.findViewById(R.id.music_current_media_next_button);
		nextButton.setOnClickListener(fastForwardListener);

		// Set the state - will likely be overwritten
		setLoadingState();

		RecyclerView stationsList = view.findViewById(R.id.music_radio_stations_list);
		stationsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		// With no item animator, adapter updates redraw rows without change animations.
		stationsList.setItemAnimator(null);
		stationsList.setAdapter(sourceAdapter = new MusicSourceAdapter());

		playlistViewHolder = new PlaylistViewHolder(view.findViewById(R.id.music_radio_basic_tracks));

		TextView poweredBy = view.findViewById(R.id.music_radio_powered_by);
		ClickableSpanMovementMethod movementMethod = new ClickableSpanMovementMethod();
		movementMethod.setTouchSlop(getResources().getDimensionPixelSize(R.dimen.touchable_link_padding));

		poweredBy.setMovementMethod(movementMethod);
		// The label is formatted with the upper-cased provider name as a tappable span; tapping it
		// opens an alert holding the legal copy.
		poweredBy.setText(SpannableFormatter.format(
			getString(R.string.music_radio_powered_by),
			getString(R.string.music_feed_fm).toUpperCase(),
			new ColorToggleSpan(ContextCompat.getColor(getActivity(), R.color.teal), ContextCompat.getColor(getActivity(), R.color.dark3), false) {
				@Override
				public void onClick(View widget) {
					new AlertDialogFragment.AlertBuilder()
						.setTitleId(R.string.music_feed_fm)
						.setMessageId(R.string.music_feed_fm_legal_copy)
						.build().show(getChildFragmentManager(), "MusicRadioFragment.TAG_LEGAL_COPY");
				}
			}
		));

		// Runs after setLoadingState, so when online and the current source is not NORLATO_SOURCE
		// the media card and next button are enabled again before any playback state arrives; the
		// play button stays disabled.
		setControlsEnabled(NetworkUtils.isConnected());

		stationsDescription = view.findViewById(R.id.music_radio_stations_description);
		freeTracksDescription = view.findViewById(R.id.music_radio_free_tracks_description);

		if (!NetworkUtils.isConnected()) {
			showOfflineState();
		}

		/**
		 * Setup the unlock view for the premium upsell on the bottom of the screen
		 */
		unlockView = view.findViewById(R.id.music_radio_unlock);
		// Returns false so the view's own touch handling still runs. The upsell opens only on
		// ACTION_UP with a raw Y at or below the view's top edge on screen, so a release dragged
		// above the banner is ignored; the release point is passed as EXTRA_ANIMATION_POINT.
		unlockView.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				int[] location = new int[2];
				v.getLocationOnScreen(location);

				if (event.getRawY() >= location[1]) {
					new ViewActionEvent("Music - Unlock Premium - Tapped").send();
					Bundle bundle = new Bundle();
					bundle.putIntArray("EXTRA_ANIMATION_POINT", new int[]{(int) event.getRawX(), (int) event.getRawY()});
					AppPathNavigator.openPathWithExtras(getActivity(), AppPaths.getSubscriptions(), bundle);
				}
			}
			return false;
		});
		// An empty click listener makes the banner clickable, so taps on it stop at the banner
		// instead of reaching views beneath.
		unlockView.setOnClickListener((v) -> {
									  /* Consume the click */
		});

		bottomShadow = view.findViewById(R.id.programs_bottom_shadow);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Sources and purchase state are resubscribed on each view state restore, as well as in
		// onResume.
		reloadData();
	}

	/**
	 * Rebuilds selection and cover from the controller's current source. Example: OTHER_SOURCE, or
	 * any source while a stop is requested, hides the current-source card; a null or non-remote
	 * source clears the adapter selection and shows the default cover, while a remote source is
	 * cast to PlaylistDetails and bound.
	 */
	private void updateSourceState() {
		PlaylistSource source = MusicController.getInstance().getCurrentSource();
		boolean isPlaylist = Objects.equals(source, MusicSource.NORLATO_SOURCE);
		boolean stopped = MusicController.getInstance().isStopRequested();

		// The basic playlist tile is selected only for NORLATO_SOURCE, and then its speaker
		// reflects whether a stop was requested; for other sources the speaker is hidden.
		playlistViewHolder.itemView.setSelected(isPlaylist);
		if (!isPlaylist) {
			((PlaylistView) playlistViewHolder.itemView).hideSpeaker();
		} else {
			((PlaylistView) playlistViewHolder.itemView).setVolumeOn(!stopped);
		}

		boolean hideCurrentSource = Objects.equals(source, MusicSource.OTHER_SOURCE) || stopped;
		currentSourceView.setVisibility(source == null || hideCurrentSource ? View.GONE : View.VISIBLE);

		if (source == null || !MusicUtils.isRemoteSource(source)) {
			showDefaultCover();
		} else {
			bindCurrentSource((PlaylistDetails) source, stopped);
		}
	}

	private void showDefaultCover() {
		this.sourceAdapter.setCurrentSource(null);
		Picasso.get()
			.load(R.drawable.cover_non)
			.fit().centerCrop()
			.into(coverImage);
	}

	private void bindCurrentSource(PlaylistDetails source, boolean isStopped) {
		this.sourceAdapter.setCurrentSource(source);
		this.sourceAdapter.setVolumeOn(!isStopped);

		// Drops any pending cover request for this image view before the new load starts.
		Picasso.get().cancelRequest(coverImage);
		String art = source.getImageUrl();

		// Enable / disable controls
		setControlsEnabled(NetworkUtils.isConnected());

		// With no image URL the default cover loads directly; with one, the default cover is the
		// placeholder until the URL loads.
		if (!TextUtils.isEmpty(art)) {
			Picasso.get()
				.load(art)
				.placeholder(R.drawable.cover_non)
				.fit().centerCrop()
				.into(coverImage);

		} else {
			Picasso.get()
				.load(R.drawable.cover_non)
				.fit().centerCrop()
				.into(coverImage);
		}

		// Set the color and playlist name
		playlistName.setTextColor(source.getColor());
		playlistName.setText(source.getName());
	}

	private void setControlsEnabled(boolean isEnabled) {
		// Only while the NorlaTo source is current, the media card stays enabled regardless of
		// connectivity and the next button is left as it is. This matches fastForwardListener,
		// which allows skipping offline for that source.
		if (!Objects.equals(MusicController.getInstance().getCurrentSource(), MusicSource.NORLATO_SOURCE)) {
			mediaCard.setEnabled(isEnabled);
			nextButton.setEnabled(isEnabled);
		} else {
			mediaCard.setEnabled(true);
		}
		// The station list follows isEnabled in both branches.
		sourceAdapter.setEnabled(isEnabled);
	}

	/**
	 * Called after the music service connects: adds the media controller callback, then pushes the
	 * current playback state and metadata through the same update methods so the UI does not wait
	 * for the next change.
	 */
	private void registerPlaybackListeners() {
		// Register the listener and update the state as necessary
		MusicController.getInstance().addControllerCallback(mediaControllerCallback);

		// Force an update
		updatePlaybackState(MusicController.getInstance().getPlaybackState());

		MediaMetadataCompat metadata = MusicController.getInstance().getMetadata();
		if (metadata != null) {
			updateMediaDescription(metadata.getDescription());
		}
	}

	/**
	 * Adds the playlist listener, then refreshes once purchase status is known: at once when a
	 * purchase is cached, otherwise after the fetch ends, on success or error alike, with
	 * refreshUi rereading the cached purchase.
	 */
	private void subscribeSources() {
		MusicController.getInstance().addPlaylistListener(sourcesListener);

		if (PurchaseManager.getInstance().getCurrentPurchase() != null) {
			refreshUi();
		} else {
			PurchaseManager.getInstance().fetchPurchase(new PurchaseManager.PurchaseListener() {
				@Override
				public void onPurchaseLoaded(ProgramPurchase purchase) {
					refreshUi();
				}

				@Override
				public void onPurchaseError(Exception error) {
					refreshUi();
				}
			});
		}
	}

	/**
	 * Guarded because it runs from asynchronous purchase and playlist callbacks. Locking follows
	 * hasFullAccess, but the free-tracks text and banner follow only the purchase, so a
	 * free-for-all config unlocks stations yet still shows the banner.
	 */
	private void refreshUi() {
		if (isAdded() && !isDetached()) {

			boolean isPremiumUser = PurchaseManager.getInstance().getCurrentPurchase() != null;

			sourceAdapter.setLocked(!hasFullAccess());
			// Here controls are disabled only by a failed station load, not by connectivity.
			setControlsEnabled(!sourceLoadFailed);

			freeTracksDescription.setVisibility(isPremiumUser ? View.GONE : View.VISIBLE);

			if (isPremiumUser) {
				hideUnlockBanner();
			} else {
				showUnlockBanner();
			}

			// On failure the error text shows for every user, premium included; otherwise the
			// description is hidden for premium users.
			if (sourceLoadFailed) {
				stationsDescription.setText(R.string.music_radio_stations_description_error);
				stationsDescription.setVisibility(View.VISIBLE);
				ViewAnimations.fadeIn(errorImage);
			} else {
				// Correctly set text
				stationsDescription.setText(stationsDescriptionResId());
				stationsDescription.setVisibility(isPremiumUser ? View.GONE : View.VISIBLE);
				errorImage.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Any one of three grants access: a current purchase, the config's free-for-all flag, or a
	 * current audio-coaching session. Example: no purchase, null config and an audio session gives
	 * true; all three false locks the stations.
	 */
	private boolean hasFullAccess() {
		AppConfig.NorlaToConfig app_config = AppConfigManager.getInstance().getConfig();

		boolean isPremiumUser = PurchaseManager.getInstance().getCurrentPurchase() != null;
		boolean isFreeForAll = app_config != null && app_config.isFreeForAll();
		boolean isCurrentSessionAudio = SessionManager.getInstance().getCurrentSession() != null && SessionManager.getInstance().getCurrentSession().isAudioCoaching();
		Logger.log(TAG, "isPremiumUser=%s isFreeForAll=%s isCurrentSessionAudio=%s", isPremiumUser, isFreeForAll, isCurrentSessionAudio);

		return isPremiumUser || isFreeForAll || isCurrentSessionAudio;
	}

	/**
	 * The banner fades out while the padding slide waits one animation duration before shrinking.
	 * A running slide is cancelled first so two animators never drive the padding at once.
	 */
	private void hideUnlockBanner() {
		ViewAnimations.fadeOut(unlockView);
		ViewAnimations.fadeOut(bottomShadow);

		if (slideAnimator != null) {
			slideAnimator.cancel();
		}
		slideAnimator = createSlideAnimator(true);
		slideAnimator.start();
	}

	/**
	 * Reverse order of hideUnlockBanner: padding grows at once, and the banner and shadow fade in
	 * after one animation duration, once room has been made.
	 */
	private void showUnlockBanner() {
		if (slideAnimator != null) {
			slideAnimator.cancel();
		}

		slideAnimator = createSlideAnimator(false);
		slideAnimator.start();

		int duration = getResources().getInteger(R.integer.animation_duration);
		ViewAnimations.fadeInAfter(unlockView, duration);
		ViewAnimations.fadeInAfter(bottomShadow, duration);
	}

	/**
	 * Animates the coordinator layout's padding to 0 when up is true, or to the button_height_48
	 * dimension otherwise, over animation_duration; only the upward slide is delayed.
	 */
	private ValueAnimator createSlideAnimator(boolean up) {
		ValueAnimator valueAnimator = ViewAnimations.createPaddingAnimator(
			coordinatorLayout,
			up ? 0 : (int) getResources().getDimension(R.dimen.button_height_48),
			getResources().getInteger(R.integer.animation_duration));

		valueAnimator.setStartDelay(up ? getResources().getInteger(R.integer.animation_duration) : 0);

		return valueAnimator;
	}

	/**
	 * Empties song and artist text and resets the cover, skipped once the fragment is no longer
	 * attached.
	 */
	private void clearTrackInfo() {
		if (isAdded() && !isDetached()) {
			songName.setText(null);
			artistName.setText(null);

			Picasso.get()
				.load(R.drawable.cover_non)
				.fit().centerCrop()
				.into(coverImage);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		networkMonitor.start();
		scrollHelper.attachTo(scrollView);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Playlist and state listeners live only while resumed; the media controller callback is
		// removed instead when the controller reports disconnection.
		subscribeSources();
		MusicController.getInstance().addStateListener(musicControllerCallback);
	}

	@Override
	public void onPause() {
		super.onPause();
		MusicController.getInstance().removePlaylistListener(sourcesListener);
		MusicController.getInstance().removeStateListener(musicControllerCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
		networkMonitor.stop();
		scrollHelper.detach();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			new ViewActionEvent("Music - Radio - Presented").send();
		}
	}

	/**
	 * Null clears the track info; an empty title or subtitle falls back to the unknown-title or
	 * unknown-artist string instead of keeping the previous track's text.
	 */
	private void updateMediaDescription(MediaDescriptionCompat description) {
		Logger.log(TAG, "updateMediaDescription called");
		if (description == null) {
			clearTrackInfo();
			return;
		}

		// Set the track title
		CharSequence albumTitle = description.getTitle();
		if (!TextUtils.isEmpty(albumTitle)) {
			songName.setText(albumTitle);
		} else {
			songName.setText(R.string.music_player_title_unknown);
		}

		// Set the artist name
		CharSequence artistTitle = description.getSubtitle();
		if (!TextUtils.isEmpty(artistTitle)) {
			artistName.setText(artistTitle);
		} else {
			artistName.setText(R.string.music_player_artist_unknown);
		}
	}

	/**
	 * Max is reset only when the duration changes. Example: extras of 180000 and 45000 set max
	 * 180000 and fill a quarter of the bar.
	 */
	private void updateProgress(int totalTimeMs, int currentPositionInMs) {
		// Set the progress in the persistent preview
		if (progressBar.getMax() != totalTimeMs) {
			progressBar.setMax(totalTimeMs);
		}
		progressBar.setProgress(currentPositionInMs);
	}

	@Override
	public void reloadData() {
		super.reloadData();
		subscribeSources();
	}

	/**
	 * Needs an attached fragment with a view because the snackbar is shown on the coordinator
	 * layout; it appears on each disconnect and each offline skip attempt.
	 */
	private void showOfflineState() {
		if (isAdded() && !isDetached() && getView() != null) {
			showErrorResource(R.string.music_radio_offline_state);

			setControlsEnabled(false);
		}
	}

	/**
	 * reloadData resubscribes sources first, then controls are enabled and the source card and
	 * cover are rebuilt from the current source.
	 */
	private void onConnectionRestored() {
		if (isAdded() && !isDetached()) {
			reloadData();

			setControlsEnabled(true);
			updateSourceState();
		}
	}

	/**
	 * Free-for-all wins over an audio session, which wins over the default text. Example: both
	 * true returns the promo string.
	 */
	private int stationsDescriptionResId() {
		AppConfig.NorlaToConfig app_config = AppConfigManager.getInstance().getConfig();

		boolean isFreeForAll = app_config != null && app_config.isFreeForAll();
		boolean isCurrentSessionAudio = SessionManager.getInstance().getCurrentSession() != null && SessionManager.getInstance().getCurrentSession().isAudioCoaching();

		if (isFreeForAll) {
			return R.string.music_radio_stations_description_promo;
		} else if (isCurrentSessionAudio) {
			return R.string.music_radio_stations_description_audio;
		} else {
			return R.string.music_radio_stations_description;
		}
	}

	/**
	 * Shows the volume state on the NorlaTo playlist, or on the selected station otherwise
	 *
	 * @param enabled whether the volume is shown as on
	 */
	private void setPlaylistVolume(boolean enabled) {
		if (Objects.equals(MusicController.getInstance().getCurrentSource(), MusicSource.NORLATO_SOURCE)) {
			((PlaylistView) playlistViewHolder.itemView).setVolumeOn(enabled);
		} else {
			sourceAdapter.setVolumeOn(enabled);
		}
	}

	private void showErrorResource(int resourceId) {
		showSnackbar(getString(resourceId));
	}

	/**
	 * A null message falls back to the default track error; either snackbar lasts 5000 ms.
	 */
	private void showSnackbar(String message) {
		(message == null
			? SnackbarHelper.makeSnackbar(getContext(), coordinatorLayout, R.string.error_music_track_default, 5000)
			: SnackbarHelper.makeSnackbar(getContext(), coordinatorLayout, message, 5000)).show();
	}

	/**
	 * Handles the pressing of the play/pause button. This causes either a play, pause or resume to happen depending
	 * on the playback state
	 */
	private void onPlayPauseClicked() {
		new ViewActionEvent("Music - PlayPause - Tapped").send();

		// With no playback state yet, a tap only sends the analytics event.
		PlaybackStateCompat state = MusicController.getInstance().getPlaybackState();
		if (state == null) {
			return;
		}

		switch (state.getState()) {
			case PlaybackStateCompat.STATE_NONE:
			case PlaybackStateCompat.STATE_STOPPED:
			case PlaybackStateCompat.STATE_PAUSED:
				MusicController.getInstance().startPlayback();
				break;
			case PlaybackStateCompat.STATE_PLAYING:
			case PlaybackStateCompat.STATE_BUFFERING:
				MusicController.getInstance().pauseByUser();
				break;
			// In error state a tap only repeats the error message; playback is not retried.
			case PlaybackStateCompat.STATE_ERROR:
				setErrorState(state.getErrorMessage());
				break;
			default:
				Logger.log(TAG, "onClick with state " + state.getState());
		}
	}

	/**
	 * Ignores calls after detach or with no state. Each state maps to the paused, playing, loading
	 * or error presentation, and the progress drawable is restyled afterwards for every state,
	 * unhandled ones included.
	 */
	private void updatePlaybackState(PlaybackStateCompat state) {
		if (!isAdded() || isDetached() || state == null) {
			return;
		}

		Logger.log(TAG, "updatePlaybackState: %s", state);

		// Based on state, update UI
		switch (state.getState()) {
			case PlaybackStateCompat.STATE_NONE:
			case PlaybackStateCompat.STATE_STOPPED:
			case PlaybackStateCompat.STATE_PAUSED:
				setPausedState(state);
				break;
			case PlaybackStateCompat.STATE_PLAYING:
				setPlayingState(state);
				break;
			case PlaybackStateCompat.STATE_FAST_FORWARDING:
			case PlaybackStateCompat.STATE_BUFFERING:
			case PlaybackStateCompat.STATE_CONNECTING:
				setLoadingState();
				break;
			case PlaybackStateCompat.STATE_ERROR:
				setErrorState(state.getErrorMessage());
				break;
			default:
				Logger.log(TAG, "Unhandled state " + MusicUtils.describePlaybackState(state.getState()));
		}

		setProgressStyle(state.getState());
	}

	/**
	 * Tests the ACTION_SKIP_TO_NEXT bit of the available actions. Example: ACTION_PLAY |
	 * ACTION_SKIP_TO_NEXT gives true; ACTION_PLAY alone gives false, as does a null state.
	 */
	private boolean supportsSkipNext(PlaybackStateCompat state) {
		return state != null && (state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0;
	}

	/**
	 * Disables play, next and the media card and shows the spinner with the play icon; the
	 * playing, paused and error states enable the play button again.
	 */
	private void setLoadingState() {
		// When in a loading state, we prohibit all dependent inputs
		playButton.setEnabled(false);
		nextButton.setEnabled(false);
		mediaCard.setEnabled(false);

		playButton.setIndeterminate(true);
		playButton.showProgressAnimated();
		updatePlayButtonIcon(false);

	}

	/**
	 * Volume shown on, skipping enabled only when the state allows it, pause icon shown; unlike
	 * the paused state it also reveals the current-source card.
	 */
	private void setPlayingState(PlaybackStateCompat playbackState) {
		setPlaylistVolume(true);

		playButton.setEnabled(true);
		nextButton.setEnabled(supportsSkipNext(playbackState));
		mediaCard.setEnabled(supportsSkipNext(playbackState));

		playButton.setIndeterminate(false);
		playButton.hideProgressAnimated();
		updatePlayButtonIcon(true);
		currentSourceView.setVisibility(View.VISIBLE);
	}

	/**
	 * Same enabling as the playing state, but with the play icon and volume shown off; the
	 * current-source card is left as it is.
	 */
	private void setPausedState(PlaybackStateCompat playbackState) {
		setPlaylistVolume(false);

		playButton.setEnabled(true);
		nextButton.setEnabled(supportsSkipNext(playbackState));
		mediaCard.setEnabled(supportsSkipNext(playbackState));

		playButton.setIndeterminate(false);
		playButton.hideProgressAnimated();
		updatePlayButtonIcon(false);
	}

	/**
	 * The play button is reset even without a view; only the snackbar needs the view, and a null
	 * message uses the default track error.
	 */
	private void setErrorState(CharSequence message) {
		playButton.setEnabled(true);
		playButton.setIndeterminate(false);
		playButton.hideProgressAnimated();
		updatePlayButtonIcon(false);

		if (getView() == null) {
			return;
		}

		if (message == null) {
			showErrorResource(R.string.error_music_track_default);
		} else {
			showSnackbar(message.toString());
		}
	}

	private void updatePlayButtonIcon(boolean isPlaying) {
		if (isPlaying) {
			playButton.setImageResource(R.drawable.session_pause);
			playButton.setContentDescription(getString(R.string.accessibility_pause));
		} else {
			playButton.setImageResource(R.drawable.session_play);
			playButton.setContentDescription(getString(R.string.accessibility_play));
		}
	}

	/**
	 * Stopped and paused use the dimmed drawable; every other state, STATE_NONE included, uses the
	 * full one. A drawable is fetched on each call.
	 */
	private void setProgressStyle(int state) {
		switch (state) {
			case PlaybackStateCompat.STATE_STOPPED:
			case PlaybackStateCompat.STATE_PAUSED: {
				Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.progress_bar_bw_40_percent);
				progressBar.setProgressDrawable(d);
				break;
			}
			default: {
				Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.progress_bar_bw);
				progressBar.setProgressDrawable(d);
			}
		}
	}

	/**
	 * Shared by the media card and the next button.
	 */
	private final NestedScrollView.OnClickListener fastForwardListener = new NestedScrollView.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Skipping is allowed offline only for the NorlaTo source. Any other source shows the
			// offline snackbar instead.
			if (NetworkUtils.isConnected() || Objects.equals(MusicController.getInstance().getCurrentSource(), MusicSource.NORLATO_SOURCE)) {
				MusicController.getInstance().skipToNext();
				new ViewActionEvent("Music - FastForward - Tapped").send();
			} else {
				if (isAdded() && !isDetached() && coordinatorLayout != null) {
					showOfflineState();
				}
			}
		}
	};


	/**
	 * Added in registerPlaybackListeners and removed in onDisconnected of the state listener.
	 */
	private final MediaControllerCompat.Callback mediaControllerCallback = new MediaControllerCompat.Callback() {
		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state) {
			Logger.log(TAG, "onPlaybackState changed = [%s]", state);
			updatePlaybackState(state);
		}

		@Override
		public void onMetadataChanged(MediaMetadataCompat metadata) {
			if (metadata != null) {
				updateMediaDescription(metadata.getDescription());
			}
		}

		@Override
		public void onExtrasChanged(Bundle extras) {
			if (extras != null) {
				// Missing keys read as 0, so extras without them set max 0 and progress 0.
				int trackDuration = extras.getInt("TRACK_TOTAL_TIME");
				int trackProgress = extras.getInt("TRACK_CURRENT_POSITION");
				updateProgress(trackDuration, trackProgress);
			}
		}
	};

	private final MusicController.StateListenerAdapter musicControllerCallback = new MusicController.StateListenerAdapter() {
		@Override
		public void onConnecting() {
		}

		// Attaches controller callbacks and pushes current state, asks the controller to refresh
		// its source, then rebuilds the source card and station selection.
		@Override
		public void onConnected() {
			registerPlaybackListeners();

			MusicController.getInstance().refreshSourceIfChanged();

			// Update UI
			updateSourceState();
		}

		@Override
		public void onConnectionLost() {
			// The current source is cast to PlaylistDetails; its name, or null with no source,
			// fills the connection-lost message.
			PlaylistDetails source = (PlaylistDetails) MusicController.getInstance().getCurrentSource();

			if (isAdded() && !isDetached() && coordinatorLayout != null) {
				showSnackbar(getString(R.string.error_music_app_connection,
									   source == null ? null
												  : source.getName())
				);
			}
		}

		@Override
		public void onDisconnected() {
			MusicController.getInstance().removeControllerCallback(mediaControllerCallback);
		}
	};

	/**
	 * Replaces the stations only when the result has some; an empty result keeps the previous
	 * stations and marks the load failed. Only the first BASIC playlist is bound, and the tile is
	 * shown but never hidden here.
	 */
	private PlaylistListener sourcesListener = new PlaylistListener() {
		@Override
		public void onSourcesChanged(PlaylistsResult sources) {
			if (isAdded() && !isDetached()) {

				List<StationPlaylist> stations = sources.getPlaylistsBySource(MusicSourceType.FEED_FM);
				if (stations.isEmpty()) {
					sourceLoadFailed = true;
					refreshUi();
				} else {
					sourceAdapter.setSources(stations);

					sourceLoadFailed = false;
					refreshUi();
				}

				List<StationPlaylist> playlists = sources.getPlaylistsBySource(MusicSourceType.BASIC);
				if (!playlists.isEmpty()) {
					playlistViewHolder.bindData(playlists.get(0));
					playlistViewHolder.itemView.setVisibility(View.VISIBLE);
				}

				// Refresh our state
				updateSourceState();
			}
		}
	};

	public static MusicRadioFragment newInstance() {
		return new MusicRadioFragment();
	}
}

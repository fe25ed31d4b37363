/*
 * Builds a music screen for a workout session: a spinner picks the music source, a play/pause
 * button with rewind and skip buttons drives playback, two switches store coaching-tip and
 * rep-tick preferences, and text and artwork show the current track. Music state comes from the
 * MusicController singleton. A state listener is registered in onResume and removed in onPause; on
 * connect it binds a media callback that feeds PlaybackControls and updateMediaDescription.
 * Picking a source fades in a loader and, after 400 ms, clears the track and asks the controller
 * to switch. When the controller reports a stop request, the controls are hidden and alternative
 * text is shown instead.
 */
package com.norlato.pt.ui.session.music;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.playlists.PlaylistSource;
import com.norlato.core.logging.Logger;
import com.norlato.core.threading.ThreadRunner;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.core.ui.fab.FloatingActionButton;
import com.norlato.music.MusicController;
import com.norlato.music.MusicSource;
import com.norlato.music.MusicUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.common.SnackbarHelper;
import com.norlato.pt.ui.settings.common.SwitchSettingView;
import com.norlato.state.UserSavedState;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Fragment to control music of a workout
 */
public class MusicPlayerFragment extends BaseFragment
{
	/**
	 * Handles spinner picks by position, so the list it holds must be in the same order as the
	 * adapter titles built from it in populateSourceDropdown.
	 */
	private class PlaylistSelectionListener implements AdapterView.OnItemSelectedListener
	{
		private final List<PlaylistSource> playlists;

		PlaylistSelectionListener(List<PlaylistSource> playlists)
		{
			this.playlists = playlists;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			// Selection events can arrive after the fragment has left its activity, when getString
			// and getContext would no longer work.
			if (!isAdded() || isDetached())
			{
				return;
			}
			// Refreshes the spoken description first so it names the newly chosen title before the
			// source switch starts.
			updateSpinnerDescription(sourceSpinner);

			PlaylistSource selectedPlaylist = playlists.get(position);
			new AnalyticsManager.ViewActionEvent("Music - Choice - Selected")
					.put("choice", selectedPlaylist.getPlaylistKey()).send();

			// Announces whatever track text is still shown; selectPlaylist only clears it after
			// its 400 ms delay.
			announceTrack();

			selectPlaylist(selectedPlaylist);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			// no-op
		}
	}

	/**
	 * Wraps the three playback buttons: clicks go straight to MusicController, and
	 * updatePlaybackState redraws them from each PlaybackStateCompat the controller reports.
	 */
	private class PlaybackControls
	{
		private final FloatingActionButton playPauseButton;
		private final ImageButton rewindButton;
		private final ImageButton skipButton;

		PlaybackControls(final FloatingActionButton playPauseButton,
						 final ImageButton rewindButton,
						 final ImageButton skipButton)
		{
			this.playPauseButton = playPauseButton;
			this.rewindButton = rewindButton;
			this.skipButton = skipButton;

			// The play button starts indeterminate, with its spinner showing, until the first
			// playback state arrives and one of the show methods sets its icon.
			setupListeners();
		}

		private void setupListeners()
		{
			rewindButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					MusicController.getInstance().skipToPrevious();
					new AnalyticsManager.ViewActionEvent("Music - Rewind - Tapped").send();
				}
			});
			skipButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					MusicController.getInstance().skipToNext();
					new AnalyticsManager.ViewActionEvent("Music - Skip - Tapped").send();
				}
			});

			playPauseButton.setColor(ContextCompat.getColorStateList(getActivity(), R.color.teal));
			playPauseButton.setIndeterminate(true);
			playPauseButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					final PlaybackStateCompat stateCompat = MusicController.getInstance().getPlaybackState();
					// With no playback state yet there is nothing to toggle, so the tap is
					// ignored.
					if (stateCompat == null)
					{
						return;
					}

					final int state = stateCompat.getState();
					switch (state)
					{
						// Buffering counts as playing here, so a tap while loading pauses rather
						// than starts.
						case PlaybackStateCompat.STATE_PLAYING:
						case PlaybackStateCompat.STATE_BUFFERING:
							MusicController.getInstance().pauseByUser();
							new AnalyticsManager.ViewActionEvent("Music - PlayPause - Tapped")
									.put("choice", "pause").send();
							break;
						// Falls through on purpose: a tap before anything has played shows the
						// controller's error message, or the default error text when that message
						// is null.
						case PlaybackStateCompat.STATE_NONE:
							// didn't play yet
						case PlaybackStateCompat.STATE_ERROR:
							showError(stateCompat.getErrorMessage());
							break;
						// A stopped source is resumed in the same way as a paused one.
						case PlaybackStateCompat.STATE_STOPPED:
						case PlaybackStateCompat.STATE_PAUSED:
							MusicController.getInstance().resumePlayback();
							new AnalyticsManager.ViewActionEvent("Music - PlayPause - Tapped")
									.put("choice", "play").send();
							break;
						default:
							Logger.log(TAG, "onClick with state " + stateCompat.getState());
					}
				}
			});
		}

		/**
		 * STATE_CONNECTING is treated like buffering; any state not listed is only logged and
		 * leaves the button as it was.
		 */
		@SuppressLint("SwitchIntDef")
		void updatePlaybackState(final PlaybackStateCompat stateCompat)
		{
			if (!isAdded() || isDetached())
			{
				return;
			}

			if (stateCompat == null)
			{
				return;
			}

			Logger.log(TAG, "updatePlaybackState: %s", stateCompat);

			final int state = stateCompat.getState();
			switch (state)
			{
				case PlaybackStateCompat.STATE_BUFFERING:
				case PlaybackStateCompat.STATE_CONNECTING:
					showBuffering();
					break;
				case PlaybackStateCompat.STATE_ERROR:
					showError(stateCompat.getErrorMessage());
					break;
				case PlaybackStateCompat.STATE_STOPPED:
				case PlaybackStateCompat.STATE_PAUSED:
					showPaused();
					break;
				case PlaybackStateCompat.STATE_PLAYING:
					showPlaying();
					break;
				default:
					Logger.log(TAG, "Unhandled state " + MusicUtils.describePlaybackState(stateCompat.getState()));
					break;
			}

			// Each button is shown only while the matching action bit is set in the state's action
			// mask. For example, a mask with ACTION_SKIP_TO_NEXT but not ACTION_SKIP_TO_PREVIOUS
			// shows skip and hides rewind. INVISIBLE keeps the button's layout space, so the play
			// button does not shift.
			skipButton.setVisibility((stateCompat.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) == 0 ?
					View.INVISIBLE :
					View.VISIBLE);
			rewindButton.setVisibility((stateCompat.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) == 0 ?
					View.INVISIBLE :
					View.VISIBLE);
		}

		/**
		 * Disables the button while loading, so taps during buffering or connecting reach no
		 * handler.
		 */
		private void showBuffering()
		{
			playPauseButton.showProgressAnimated();
			playPauseButton.setEnabled(false);
			updatePlayIcon(false);
		}

		private void showPlaying()
		{
			playPauseButton.hideProgressAnimated();
			playPauseButton.setEnabled(true);
			updatePlayIcon(true);
		}

		private void showPaused()
		{
			playPauseButton.hideProgressAnimated();
			playPauseButton.setEnabled(true);
			updatePlayIcon(false);
		}

		/**
		 * Resets the button to a clickable play icon, then shows a snackbar only if the fragment
		 * still has a view to attach it to.
		 */
		private void showError(final CharSequence errorMessage)
		{
			playPauseButton.hideProgressAnimated();
			playPauseButton.setEnabled(true);
			updatePlayIcon(false);

			if (MusicPlayerFragment.this.getView() != null)
			{
				if (errorMessage == null)
				{
					SnackbarHelper.makeSnackbar(getContext(),
							MusicPlayerFragment.this.getView(),
							R.string.error_music_track_default, 0).show();
				}
				else
				{
					SnackbarHelper.makeSnackbar(getContext(),
							MusicPlayerFragment.this.getView(),
							errorMessage.toString(), 0).show();
				}
			}
		}

		/**
		 * Guarded because getString needs an attached fragment; the content description follows
		 * the icon so accessibility services read the action a tap will take.
		 */
		private void updatePlayIcon(final boolean isPlaying)
		{
			if (isAdded() && !isDetached())
			{
				if (isPlaying)
				{
					playPauseButton.setImageResource(R.drawable.session_pause);
					playPauseButton.setContentDescription(getString(R.string.accessibility_pause));
				}
				else
				{
					playPauseButton.setImageResource(R.drawable.session_play);
					playPauseButton.setContentDescription(getString(R.string.accessibility_play));
				}
			}
		}
	}

	private static final String TAG = "MusicPlaybackControllerFragment";

	private TextView titleView;
	private TextView artistView;

	private Spinner sourceSpinner;

	private TextView alternativeText;

	private SwitchSettingView coachingTipsSwitch;
	private SwitchSettingView repTicksSwitch;

	private ViewGroup controlsContainer;

	private ProgressBar progressBar;

	private PlaybackControls controls;

	private Toolbar toolbar;

	private ImageView coverImage;

	/**
	 * Receives media session updates only while added through bindToController; onDisconnected in
	 * musicListener removes it again.
	 */
	private final MediaControllerCompat.Callback playbackCallback = new MediaControllerCompat.Callback()
	{
		@Override
		public void onPlaybackStateChanged(final PlaybackStateCompat state)
		{
			Logger.log(TAG, "onPlaybackState changed = [%s]", state);
			controls.updatePlaybackState(state);
		}

		@Override
		public void onMetadataChanged(final MediaMetadataCompat metadata)
		{
			// Null metadata is ignored here, so the last track text stays until another update or
			// a source change clears it.
			if (metadata != null)
			{
				updateMediaDescription(metadata.getDescription());
			}
		}
	};

	/**
	 * Follows the controller's connection lifecycle, and exists only between onResume and onPause.
	 */
	private final MusicController.StateListenerAdapter musicListener
			= new MusicController.StateListenerAdapter()
	{
		@Override
		public void onConnecting()
		{
		}

		@Override
		public void onConnected()
		{
			// Reverses showLoadingState, binds the media callback, and then lets the controller
			// decide whether playback should restart.
			showTrackInfo();
			bindToController();
			MusicController.getInstance().resumeIfAllowed();
		}

		@Override
		public void onConnectionLost()
		{
			// The source is read before the guard so the error message can name the app that
			// dropped the connection; with no source, no message is shown.
			final MusicSource playlist = (MusicSource) MusicController.getInstance().getCurrentSource();
			showTrackInfo();

			if (!isAdded() || isDetached() || getView() == null || playlist == null)
			{
				return;
			}
			SnackbarHelper.makeSnackbar(getContext(),
					getView(),
					getString(R.string.error_music_app_connection, playlist.getTitle(getContext())),
					0)
					.show();
		}

		@Override
		public void onDisconnected()
		{
			MusicController.getInstance().removeControllerCallback(playbackCallback);
		}
	};

	/**
	 * Adds the callback and then applies the current state and metadata at once, because the
	 * callback reports only later changes.
	 */
	private void bindToController()
	{
		MusicController.getInstance().addControllerCallback(playbackCallback);

		final PlaybackStateCompat currentState = MusicController.getInstance().getPlaybackState();
		controls.updatePlaybackState(currentState);

		final MediaMetadataCompat meta = MusicController.getInstance().getMetadata();
		if (meta != null)
		{
			updateMediaDescription(meta.getDescription());
		}
	}

	private void loadPlaylists()
	{
		final List<PlaylistSource> playlists = new ArrayList<>();

		// The order matters. PlaylistSelectionListener maps the spinner position straight to this
		// list, so index 0 is NORLATO_SOURCE and index 1 is OTHER_SOURCE, matching the adapter titles.
		playlists.add(MusicSource.NORLATO_SOURCE);
		playlists.add(MusicSource.OTHER_SOURCE);

		// The switches are set up after the dropdown on every load, which also replaces their
		// change listeners.
		populateSourceDropdown(playlists);
		setupSettings();
	}

	/**
	 * Fills the spinner with source titles and preselects the controller's current source, matched
	 * by title through the adapter position.
	 */
	private void populateSourceDropdown(final List<PlaylistSource> playlists)
	{
		final List<String> titles = new ArrayList<>();
		MusicSource currentPlaylist = (MusicSource) MusicController.getInstance().getCurrentSource();

		for (PlaylistSource playlist : playlists)
		{
			titles.add(((MusicSource) playlist).getTitle(getContext()));

			if (currentPlaylist != null && Objects.equals(currentPlaylist, playlist))
			{
				currentPlaylist = (MusicSource) playlist;
			}
		}

		final ArrayAdapter<String> sourceAdapter = new ArrayAdapter<>(getActivity(),
				R.layout.v_spinner_item,
				titles);
		sourceAdapter.setDropDownViewResource(R.layout.v_spinner_item_dropdown);
		sourceSpinner.setAdapter(sourceAdapter);
		// The selection listener is removed while the adapter and selection are reset, so
		// restoring the current choice does not run PlaylistSelectionListener and start a source
		// switch.
		sourceSpinner.setOnItemSelectedListener(null); // in case it was set before
		// A stop request forces the selection to OTHER_SOURCE and starts switching the controller
		// to it.
		if (MusicController.getInstance().isStopRequested())
		{
			currentPlaylist = MusicSource.OTHER_SOURCE;
			selectPlaylist(currentPlaylist);
		}

		// With no current source and no stop request, the spinner keeps its default first item.
		if (currentPlaylist != null)
		{
			final int selectedPosition = sourceAdapter.getPosition(currentPlaylist.getTitle(getContext()));
			sourceSpinner.setSelection(selectedPosition, false);
		}
		sourceSpinner.setOnItemSelectedListener(new PlaylistSelectionListener(playlists));
		updateSpinnerDescription(sourceSpinner);

		ViewAnimations.fadeIn(sourceSpinner);
	}

	/**
	 * Each switch starts from the saved preference, and every toggle saves the new value at once,
	 * sends an analytics event and updates the spoken state.
	 */
	private void setupSettings()
	{
		coachingTipsSwitch.setTitle(R.string.music_player_coaching_tips);
		coachingTipsSwitch.setDescription(R.string.music_player_audible);
		coachingTipsSwitch.setValue(UserSavedState.isCoachingTipsEnabled());
		coachingTipsSwitch.setContentDescription(getToggleDescription(coachingTipsSwitch.getValue()));

		coachingTipsSwitch.setOnCheckedChangeListener((compoundButton, checked) ->
		{
			new AnalyticsManager.ViewActionEvent("Music - Coaching Tips - Toggled")
					.put("choice", String.valueOf(checked)).send();
			UserSavedState.setCoachingTipsEnabled(checked);
			coachingTipsSwitch.setContentDescription(getToggleDescription(checked));
		});

		repTicksSwitch.setTitle(R.string.music_player_rep_ticks);
		repTicksSwitch.setDescription(R.string.music_player_audible);

		repTicksSwitch.setValue(UserSavedState.isRepTicksEnabled());
		repTicksSwitch.setContentDescription(getRepTicksDescription(repTicksSwitch.getValue()));

		repTicksSwitch.setOnCheckedChangeListener((compoundButton, checked) ->
		{
			new AnalyticsManager.ViewActionEvent("Music - Rep Tips - Toggled")
					.put("choice", String.valueOf(checked)).send();
			UserSavedState.setRepTicksEnabled(checked);
			repTicksSwitch.setContentDescription(getRepTicksDescription(checked));
		});
	}

	/**
	 * Fades in the loader at once and defers the real switch by 400 ms, so the fade-out animations
	 * run before the track text is cleared.
	 */
	private void selectPlaylist(final PlaylistSource selectedPlaylist)
	{
		showLoadingState();

		ThreadRunner.postDelayed(() ->
		{
			// Re-checks the singleton because the posted task runs later, outside the call that
			// scheduled it.
			if (MusicController.getInstance() != null)
			{
				clearTrackInfo();
				MusicController.getInstance()
						.selectSource(selectedPlaylist);
			}
		}, 400);
	}

	/**
	 * The staggered delays of 100 and 200 ms fade the cover out first, then the text, then the
	 * controls and alternative text.
	 */
	private void showLoadingState()
	{
		ViewAnimations.fadeIn(progressBar);
		ViewAnimations.fadeOut(coverImage);
		ViewAnimations.fadeOutAfter(artistView, 100);
		ViewAnimations.fadeOutAfter(titleView, 100);
		ViewAnimations.fadeOutAfter(controlsContainer, 200);
		ViewAnimations.fadeOutAfter(alternativeText, 200);
	}

	/**
	 * Only one of controls or alternative text is faded in, chosen by whether the controller has a
	 * pending stop request.
	 */
	private void showTrackInfo()
	{
		ViewAnimations.fadeOutAfter(progressBar, 200);
		ViewAnimations.fadeInAfter(coverImage, 100);
		ViewAnimations.fadeInAfter(artistView, 100);
		ViewAnimations.fadeInAfter(titleView, 100);

		if (MusicController.getInstance().isStopRequested())
		{
			ViewAnimations.fadeIn(alternativeText);
		}
		else
		{
			ViewAnimations.fadeIn(controlsContainer);
		}
	}

	/**
	 * Blanks the title and artist, puts the placeholder cover back and announces the change; if
	 * the fragment is detached it does nothing.
	 */
	private void clearTrackInfo()
	{
		if (!isAdded() || isDetached())
		{
			return;
		}
		titleView.setText(null);
		artistView.setText(null);
		Picasso.get().load(R.drawable.cover_non)
				.into(coverImage);
		announceTrack();
	}

	/**
	 * Assumes the spinner has a selected item, which holds once loadPlaylists has filled it with
	 * its two sources.
	 */
	private void updateSpinnerDescription(final Spinner spinner)
	{
		String format = getContext().getResources().getString(R.string.accessibility_music_player_source_selector_description);
		String selection = spinner.getSelectedItem().toString();
		spinner.setContentDescription(String.format(format, selection));
	}

	/**
	 * Speaks the current track through the spinner view for accessibility.
	 */
	private void announceTrack()
	{
		String announcement;
		// With a stop request the generic alternative-source text is read instead of track
		// details.
		if (MusicController.getInstance().isStopRequested())
		{
			announcement = getContext().getResources().getString(R.string.music_player_other_details);
		}
		else
		{
			String title = "";
			String artist = "";
			if (titleView != null)
			{
				if (!TextUtils.isEmpty(titleView.getText()))
				{
					title = titleView.getText().toString();
				}
			}
			if (artistView != null)
			{
				// A missing artist is read as an unknown-artist string, but a missing title makes
				// the whole announcement empty.
				artist = TextUtils.isEmpty(artistView.getText()) ?
						getString(R.string.accessibility_music_player_unknown_artist) : artistView.getText().toString();
			}
			if (!TextUtils.isEmpty(title))
			{
				announcement = getResources().getString(R.string.accessibility_music_player_track, title, artist);
			}
			else
			{
				announcement = "";
			}
		}
		sourceSpinner.announceForAccessibility(announcement);
	}

	private String getToggleDescription(boolean isEnabled)
	{
		return buildSettingDescription(isEnabled, R.string.music_player_coaching_tips);
	}

	private String getRepTicksDescription(boolean isEnabled)
	{
		return buildSettingDescription(isEnabled, R.string.music_player_rep_ticks);
	}

	/**
	 * Combines the setting name with a checked or unchecked word in a single formatted
	 * accessibility string.
	 */
	private String buildSettingDescription(boolean isEnabled, @StringRes int setting)
	{
		return getString(R.string.accessibility_music_player_setting_with_state, getString(setting),
				isEnabled ? getString(R.string.accessibility_switch_checked) :
						getString(R.string.accessibility_switch_unchecked));
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater,
							 final ViewGroup container,
							 final Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.f_music_player, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		sourceSpinner = view.findViewById(R.id.music_player_source_dropdown);
		artistView = view.findViewById(R.id.artist);
		titleView = view.findViewById(R.id.title);

		FloatingActionButton playPause = view.findViewById(R.id.play_pause);
		ImageButton rewind = view.findViewById(R.id.rewind);
		ImageButton skipNext = view.findViewById(R.id.fast_forward);
		controls = new PlaybackControls(playPause, rewind, skipNext);

		coachingTipsSwitch = view.findViewById(R.id.music_player_coaching_tips_switch);
		repTicksSwitch = view.findViewById(R.id.music_player_rep_ticks_switch);

		alternativeText = view.findViewById(R.id.music_player_alternative_text);

		coverImage = view.findViewById(R.id.music_player_imageview);

		toolbar = view.findViewById(R.id.music_player_toolbar);

		controlsContainer = view.findViewById(R.id.music_player_controls_container);

		progressBar = view.findViewById(R.id.music_player_progress);

		// The toolbar becomes the activity's action bar with an up arrow only when the layout
		// contains one.
		if (toolbar != null)
		{
			getNorlaToActivity().setSupportActionBar(toolbar);
			ActionBar actionBar = getNorlaToActivity().getSupportActionBar();
			if (actionBar != null)
			{
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	/**
	 * Rebuilds the dropdown once the view state is restored; onResume rebuilds it again, replacing
	 * the adapter and listener each time.
	 */
	@Override
	public void onViewStateRestored(@Nullable final Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);

		reloadData();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		loadPlaylists();

		new AnalyticsManager.ViewActionEvent("Music - Presented").send();

		// The listener is added after the dropdown is built, so connection callbacks always find
		// the spinner populated.
		MusicController.getInstance().addStateListener(musicListener);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Removing it in onPause means connection changes while the screen is paused are not seen
		// here; onResume reloads the state instead.
		MusicController.getInstance().removeStateListener(musicListener);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Detaches the toolbar that was handed to the activity as its action bar from this
		// fragment's view tree.
		final ViewGroup root = (ViewGroup) getView();
		if (root != null)
		{
			root.removeView(toolbar);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// The spinner field can outlive its view, so its listener is cleared to stop selection
		// events reaching a destroyed fragment.
		if (sourceSpinner != null)
		{
			sourceSpinner.setOnItemSelectedListener(null);
		}
	}

	/**
	 * Fills the title, artist and cover from the media description, using fallback strings and a
	 * placeholder cover when parts are missing.
	 */
	private void updateMediaDescription(final MediaDescriptionCompat description)
	{
		Logger.log(TAG, "updateMediaDescription called");
		// A stop request is treated like having no description, so the track area is cleared
		// rather than filled.
		if (description != null && !MusicController.getInstance().isStopRequested())
		{
			final CharSequence title = description.getTitle();
			if (!TextUtils.isEmpty(title))
			{
				titleView.setText(title);
			}
			else
			{
				titleView.setText(R.string.music_player_title_unknown);
			}

			final CharSequence artist = description.getSubtitle();
			if (!TextUtils.isEmpty(artist))
			{
				artistView.setText(artist);
			}
			else
			{
				artistView.setText(R.string.music_player_artist_unknown);
			}

			// Without an icon URI the placeholder cover is loaded directly; with one it serves as
			// the placeholder while the artwork downloads.
			final Uri artworkSource = description.getIconUri();
			if (artworkSource == null)
			{
				Picasso.get().load(R.drawable.cover_non)
						.noFade()
						.into(coverImage);
			}
			else
			{
				Picasso.get().load(artworkSource)
						.placeholder(R.drawable.cover_non)
						.noFade()
						.into(coverImage);
			}

			announceTrack();
		}
		else
		{
			clearTrackInfo();
		}
	}

	/**
	 * Reloading data rebuilds the source dropdown and settings from the controller's and the saved
	 * state.
	 */
	@Override
	public void reloadData()
	{
		super.reloadData();
		loadPlaylists();
	}

	public static MusicPlayerFragment newInstance()
	{
		return new MusicPlayerFragment();
	}
}

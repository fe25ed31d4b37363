package com.norlato.pt.ui.utils;

import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.norlato.core.logging.Logger;
import com.norlato.pt.ui.session.player.VideoPlayer;
import com.norlato.pt.ui.session.player.VideoPlayerListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Check the available concurrent media codecs empirically by attempting to instantiate several video players.
 *
 */
public final class AvailableConcurrentMediaCodecCountCheck {

	private static final String TAG = "AvailableConcurrentMediaCodecCountChecker";

	private FragmentManager fragmentManager;
	private int containerId;

	private String videoUrl;
	private VideoPlayerListener playerListener;

	/**
	 * Every player stays Unknown until its listener reports Ready or Error. The number of Ready
	 * entries is the result.
	 */
	Map<VideoPlayer, PlayerState> playerStates;
	CodecCheckCallback callback;

	enum PlayerState {
		Unknown, Ready, Error
	}

	/**
	 * Initialize the VideoCodecCount class, call start() to initiate the test and receive the result
	 *
	 * @param containerId Id of the videoContainer, that the test video player fragments should be added to
	 * @param videoUrl Url of the video, to load it for the test players
	 */
	public AvailableConcurrentMediaCodecCountCheck(FragmentManager fragmentManager, int containerId, String videoUrl, CodecCheckCallback callback) {
		this.fragmentManager = fragmentManager;
		this.containerId = containerId;
		this.videoUrl = videoUrl;
		this.callback = callback;
	}

	/**
	 * Instantiate VideoPlayer fragments concurrently, track their ready status
	 */
	public void start() {
		Logger.log(TAG, "start");

		// Initialize data structures
		playerStates = new HashMap<>();
		playerListener = new CodecCheckPlayerListener(this);

		// Four players are created at once, so the result is between 0 and 4.
		final int DESIRED_AVAILABLE_CODECS_COUNT = 4;

		// Attempt to instantiate the desired number of VideoPlayer fragments
		VideoPlayer player;
		FragmentTransaction transaction;
		Uri videoUri = Uri.parse(videoUrl);
		for (int index = 0; index < DESIRED_AVAILABLE_CODECS_COUNT; index++) {
			player = VideoPlayer.newInstance(videoUri);
			player.setListener(playerListener);
			// Each player starts as Unknown, so allResultsKnown stays false until every one of
			// them has reported.
			playerStates.put(player, PlayerState.Unknown);
			transaction = fragmentManager.a();
			transaction.a(containerId, player);
			transaction.b();
		}
		fragmentManager.b();
	}

	/**
	 * Clean up the video players and unregister handlers.
	 */
	public void stop() {
		Logger.log(TAG, "stop");

		playerListener = null;

		// Destroy players
		for (VideoPlayer player : playerStates.keySet()) {
			player.release();
			FragmentTransaction transaction = fragmentManager.a();
			transaction.a(player);
			transaction.c();
			fragmentManager.b();
		}
		// Once the map is cleared, allResultsKnown returns true and countReadyPlayers returns 0
		// until start runs again.
		playerStates.clear();
	}

	/**
	 * Check if the state of all the video players has resolved to either Ready or Error
	 *
	 * @return true if there are no players in the Unknown state
	 */
	final boolean allResultsKnown() {
		// An empty map counts as fully resolved.
		boolean result = true;

		Logger.log(TAG, "Video codec test result:");

		// Check player states.  If any are still unknown, result is not complete
		for (PlayerState state : playerStates.values()) {
			// The loop does not stop at the first Unknown, so every state is still logged.
			if (state == PlayerState.Unknown) {
				result = false;
			}
			Logger.log(TAG, "%s", state);
		}

		return result;
	}

	/**
	 * Count the players currently in PlayerState.Ready state
	 *
	 * @return Count of players that can be used
	 */
	final int countReadyPlayers() {
		int availableCodecsCount = 0;

		for (PlayerState state : playerStates.values()) {
			availableCodecsCount = state == PlayerState.Ready ? availableCodecsCount + 1 : availableCodecsCount;
		}

		Logger.log(TAG, "availableCodecsCount:%d", availableCodecsCount);

		return availableCodecsCount;
	}
}

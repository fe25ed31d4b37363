/*
 * Counts how many of four players can get ready at once for one video. start creates the players
 * in container, and each reports back as ready or failed; once no player is still unknown, the
 * listener gets the ready count. release detaches and frees every player and clears the container.
 */
package com.norlato.pt.ui.utils;

import android.net.Uri;
import android.view.ViewGroup;

import com.norlato.core.logging.Logger;
import com.norlato.pt.ui.session.player.SessionVideoPlayer;

import java.util.HashMap;
import java.util.Map;

final class MediaCodecTest implements SessionVideoPlayer.Listener {
	private final Map<SessionVideoPlayer, PlayerState> players = new HashMap<>(4);

	private final ViewGroup container;
	private final Uri uri;
	private final CountListener listener;

	public MediaCodecTest(ViewGroup container, Uri uri, CountListener listener){
		this.container = container;
		this.uri = uri;
		this.listener = listener;
	}

	@Override
	public void onPlayerReady(SessionVideoPlayer player) {
		// Each report overwrites that player's state, and the count is sent only when no player is
		// still UNKNOWN.
		players.put(player, PlayerState.READY);

		if(allReady() && listener != null){
			listener.onCountReady(countReady());
		}
	}

	@Override
	public void onPlayerError(SessionVideoPlayer player, Exception e) {
		Logger.log("MediaCodecTest", "onError %s", e, e.getMessage());
		players.put(player, PlayerState.ERROR);

		if(allReady() && listener != null){
			listener.onCountReady(countReady());
		}
	}

	public void start(){
		for (int i=0; i<4; i++){
			SessionVideoPlayer player = new SessionVideoPlayer(container.getContext(), uri, container);
			player.setListener(this);
			// Registered as UNKNOWN before start so that allReady waits for its report.
			players.put(player, PlayerState.UNKNOWN);
			player.start();
		}
	}

	public void release(){
		for (SessionVideoPlayer player : players.keySet()){
			// The listener is detached first so that a released player reports nothing here.
			player.setListener(null);
			player.release();
		}
		players.clear();
		container.removeAllViews();
	}

	private boolean allReady(){
		boolean allReady = true;

		for(PlayerState state : players.values()){
			if(state == PlayerState.UNKNOWN){
				allReady = false;
				break;
			}
		}

		return allReady;
	}

	private int countReady(){
		int decodersAvailable = 0;

		for(PlayerState state : players.values()){
			// Failed players do not count; for example, three ready and one error give 3.
			if(state == PlayerState.READY){
				decodersAvailable++;
			}
		}

		return decodersAvailable;
	}

	public interface CountListener {
		void onCountReady(int count);
	}

	private enum PlayerState{
		UNKNOWN, READY, ERROR
	}
}

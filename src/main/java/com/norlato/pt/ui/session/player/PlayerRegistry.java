/*
 * Keeps one process-wide map from a video player URI to the PlayerStatus last stored for it. The
 * single instance is created lazily by the nested holder class on the first getInstance call, and
 * writes and clearing are synchronized on the registry.
 */
package com.norlato.pt.ui.session.player;

import com.norlato.player.PlayerStatus;

import java.util.HashMap;
import java.util.Map;

public final class PlayerRegistry {
    private final Map<String, PlayerStatus> players = new HashMap<>();

    public static PlayerRegistry getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private PlayerRegistry() {
    }

    /**
     * Returns null for a URI that has no stored status.
     */
    public PlayerStatus getPlayer(String videoPlayerUri) {
        return players.get(videoPlayerUri);
    }

    public synchronized void putPlayer(String videoPlayerUri, PlayerStatus playerStatus) {
        players.put(videoPlayerUri, playerStatus);
    }

    public synchronized void clearPlayers() {
        players.clear();
    }

    private static class InstanceHolder {
        public static final PlayerRegistry INSTANCE = new PlayerRegistry();
    }
}

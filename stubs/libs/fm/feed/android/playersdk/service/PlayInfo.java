// Stand-in for the Feed.fm player SDK (not served here): a snapshot of the player handed to onPlayerInitialized.
package fm.feed.android.playersdk.service;

import fm.feed.android.playersdk.PlayerState;

public class PlayInfo {

    private final PlayerState state;
    private final boolean skippable;

    public PlayInfo(PlayerState state, boolean skippable) {
        this.state = state;
        this.skippable = skippable;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isSkippable() {
        return skippable;
    }

    @Override
    public String toString() {
        return "PlayInfo{state=" + state + ", skippable=" + skippable + "}";
    }
}

// Stand-in for the Feed.fm player SDK (not served here): receives the player's state, skip and error events.
package fm.feed.android.playersdk;

import fm.feed.android.playersdk.service.PlayInfo;

public interface PlayerListener {
    /** The player became available; called once, after setTokens. */
    void onPlayerInitialized(PlayInfo playInfo);

    void onPlaybackStateChanged(PlayerState state);

    void onSkipStatusChange(boolean isSkippable);

    void onError(PlayerError error);
}

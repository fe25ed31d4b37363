// Stand-in for the Feed.fm player SDK (not served here): the states the player moves through.
package fm.feed.android.playersdk;

public enum PlayerState {
    /** setTokens has not been called or has not finished yet. */
    UNINITIALIZED,
    /** The player is unavailable (no valid tokens); it waits for nothing. */
    UNAVAILABLE,
    /** Available, with a station chosen but nothing prepared. */
    READY,
    /** Preparing the next track of the station. */
    TUNING,
    /** The next track is prepared and will start at once on play. */
    TUNED,
    PLAYING,
    PAUSED,
    /** Playback is waiting for audio data. */
    STALLED,
    /** A skip was asked for and the next track is being started. */
    REQUESTING_SKIP
}

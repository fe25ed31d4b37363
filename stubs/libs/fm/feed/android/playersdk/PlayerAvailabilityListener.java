// Stand-in for the Feed.fm player SDK (not served here): told once whether the player can be used.
package fm.feed.android.playersdk;

public interface PlayerAvailabilityListener {
    void onAvailable();

    void onUnavailable();
}

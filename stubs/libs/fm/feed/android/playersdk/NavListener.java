// Stand-in for the Feed.fm player SDK (not served here): receives station, track, buffering and progress events.
package fm.feed.android.playersdk;

import fm.feed.android.playersdk.model.Play;
import fm.feed.android.playersdk.model.Station;

public interface NavListener {
    void onStationChanged(Station station);

    void onTrackChanged(Play play);

    void onEndOfPlaylist();

    void onSkipFailed();

    /** @param percentage how much of the track is buffered, 0 to 100 */
    void onBufferUpdate(Play play, int percentage);

    /** @param elapsedTime and {@code duration} are in seconds */
    void onProgressUpdate(Play play, int elapsedTime, int duration);
}

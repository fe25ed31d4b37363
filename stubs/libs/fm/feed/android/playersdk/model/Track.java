// Stand-in for the Feed.fm player SDK (not served here): the title of a track.
package fm.feed.android.playersdk.model;

public class Track {

    private final String title;

    public Track(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}

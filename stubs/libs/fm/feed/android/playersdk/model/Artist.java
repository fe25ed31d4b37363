// Stand-in for the Feed.fm player SDK (not served here): the artist of a track.
package fm.feed.android.playersdk.model;

public class Artist {

    private final String name;

    public Artist(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

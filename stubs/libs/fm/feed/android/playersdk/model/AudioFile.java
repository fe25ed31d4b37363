// Stand-in for the Feed.fm player SDK (not served here): one song of a station, with its artist, track, address and
// length.
package fm.feed.android.playersdk.model;

public class AudioFile {

    private final String id;
    private final Artist artist;
    private final Track track;
    private final String url;
    private final int durationInSeconds;

    public AudioFile(String id, Artist artist, Track track, String url, int durationInSeconds) {
        this.id = id;
        this.artist = artist;
        this.track = track;
        this.url = url;
        this.durationInSeconds = durationInSeconds;
    }

    public String getId() {
        return id;
    }

    public Artist getArtist() {
        return artist;
    }

    public Track getTrack() {
        return track;
    }

    public String getUrl() {
        return url;
    }

    public int getDurationInSeconds() {
        return durationInSeconds;
    }
}

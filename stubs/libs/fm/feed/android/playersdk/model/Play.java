// Stand-in for the Feed.fm player SDK (not served here): one playing of an audio file on a station.
package fm.feed.android.playersdk.model;

public class Play {

    private final String id;
    private final Station station;
    private final AudioFile audioFile;

    public Play(String id, Station station, AudioFile audioFile) {
        this.id = id;
        this.station = station;
        this.audioFile = audioFile;
    }

    public String getId() {
        return id;
    }

    public Station getStation() {
        return station;
    }

    public AudioFile getAudioFile() {
        return audioFile;
    }

    @Override
    public String toString() {
        return "Play{id=" + id + ", track=" + (audioFile != null && audioFile.getTrack() != null ? audioFile.getTrack().getTitle() : null) + "}";
    }
}

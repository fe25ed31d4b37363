/*
 * Mutable holder for the track, artist and release strings of a notification, read and replaced
 * through plain getters and setters.
 */
package fm.feed.android.playersdk.view;

public class NotificationText {

    private String track;
    private String artist;
    private String release;

    /**
     * Starts all three fields as empty strings rather than null.
     */
    public NotificationText() {
        track = "";
        artist = "";
        release = "";
    }

    /**
     * Stores the arguments as given, with no null or empty checks.
     */
    public NotificationText(String track, String artist, String release) {
        this.track = track;
        this.artist = artist;
        this.release = release;
    }

    public String getTrack() {
        return track;
    }

    public void setTrack(String track) {
        this.track = track;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getRelease() {
        return release;
    }

    public void setRelease(String release) {
        this.release = release;
    }
}

// Stand-in for the Feed.fm player SDK (not served here): a music station, with free-form options (the app reads
// "norlato_id") and the songs it plays in turn.
package fm.feed.android.playersdk.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Station {

    private final Integer id;
    private final String name;
    private final Map<String, Object> options;
    private final List<AudioFile> audioFiles;

    public Station(Integer id, String name, Map<String, Object> options, List<AudioFile> audioFiles) {
        this.id = id;
        this.name = name;
        this.options = options != null ? new HashMap<>(options) : new HashMap<String, Object>();
        this.audioFiles = audioFiles != null ? new ArrayList<>(audioFiles) : new ArrayList<AudioFile>();
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The option's value, or null when the station has no such option. */
    public Object getOption(String key) {
        return options.get(key);
    }

    public List<AudioFile> getAudioFiles() {
        return Collections.unmodifiableList(audioFiles);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Station && id != null && id.equals(((Station) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Station{id=" + id + ", name=" + name + ", options=" + options + "}";
    }
}

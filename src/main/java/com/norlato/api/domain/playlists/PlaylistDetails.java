/*
 * Playlist model parsed by Gson and identified by the pair of playing component and playlist key.
 * The component is null after parsing because the field is transient, and setComponentName
 * supplies it. Until then, equality compares a null component. Both equals and hashCode read the
 * component, so changing it while the object is a HashSet element or HashMap key makes it
 * unreachable there.
 */
package com.norlato.api.domain.playlists;

import android.content.ComponentName;

import com.norlato.api.domain.Color;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * A playlist with what the music screens show for it. The component is not part of the JSON; it
 * is set on the device once the playing service is known.
 *
 * Like MusicSource, equality uses only the component and the playlist key and accepts any
 * PlaylistSource.
 */
public class PlaylistDetails implements PlaylistSource {

    @SerializedName("playlist_key")
    private String playlistKey;

    private String name;

    private String description;

    @SerializedName("image_url")
    private String imageUrl;

    private Color color;

    /**
     * transient keeps Gson from reading or writing this field, so parsed objects hold null here.
     */
    private transient ComponentName componentName;

    /**
     * Only subclasses and this package can call it. Gson has no no-argument constructor to run, so
     * parsed instances are created without this code setting any field.
     */
    protected PlaylistDetails(String playlistKey, String name, Color color, String imageUrl,
                              String description, ComponentName componentName) {
        this.playlistKey = playlistKey;
        this.name = name;
        this.color = color;
        this.imageUrl = imageUrl;
        this.description = description;
        this.componentName = componentName;
    }

    @Override
    public String getPlaylistKey() {
        return playlistKey;
    }

    @Override
    public ComponentName getComponentName() {
        return componentName;
    }

    public void setComponentName(ComponentName componentName) {
        this.componentName = componentName;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * The playlist color as an ARGB int, 0 (transparent) when it has none.
     */
    public int getColor() {
        // Maps a missing color to 0 so callers always get an int.
        return color != null ? color.getColorInt() : 0;
    }

    /**
     * Same value as getColor.
     */
    public int getColorValue() {
        return getColor();
    }

    @Override
    public boolean equals(Object other) {
        boolean equal = false;
        if (other instanceof PlaylistSource) {
            PlaylistSource otherSource = (PlaylistSource) other;
            // Compares with Objects.equals, so two null components or two null keys count as
            // equal. Name, color, image and description play no part, so copies differing only in
            // those are equal.
            equal = Objects.equals(componentName, otherSource.getComponentName())
                    && Objects.equals(playlistKey, otherSource.getPlaylistKey());
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields equals compares, so equal objects always share a hash.
        return Objects.hash(componentName, playlistKey);
    }
}

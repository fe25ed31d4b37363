/*
 * Describes a music source by its service component and key, adding a title, description and icon
 * for display. Two predefined sources, the built-in local service and the OTHER placeholder, use
 * resource ids, while the public constructor takes a title from the target app's label. Equality
 * covers only the component and key, so it matches any PlaylistSource that has the same pair.
 */
package com.norlato.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.norlato.api.domain.playlists.PlaylistSource;
import com.norlato.core.CoreApplication;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.R;

import java.util.Objects;

public class MusicSource implements PlaylistSource {

    /**
     * Built when the class loads, so the application instance must already exist by then.
     */
    public static final MusicSource NORLATO_SOURCE = new MusicSource(
            "NORLATO",
            new ComponentName(NorlaToApplication.getInstance().getPackageName(), "com.norlato.music.local.MusicService"),
            R.string.music_radio_basic_tracks_title,
            R.string.music_radio_basic_tracks_description,
            R.drawable.cover_non
    );

    /**
     * OTHER has no component; MusicController treats selecting it as muting the built-in playback.
     */
    public static final MusicSource OTHER_SOURCE = new MusicSource(
            "OTHER",
            null,
            R.string.music_player_alternate_source,
            R.string.music_player_other_details,
            R.drawable.cover_non
    );

    // For identifying FEED, local and other playlists
    private final String sourceId;
    // For selecting the source for action
    private final ComponentName component;
    // For displaying the name of a source
    private int titleRes = R.string.music_player_source_unknown;
    private String title;
    // For displaying the description of a source
    private int descriptionRes;
    private String description;
    // For determining the image to display for a source
    private final int iconRes;

    // Constructor for use with the predefined sources
    private MusicSource(String sourceId, ComponentName component,
                        int titleRes, int descriptionRes, int iconRes) {
        this.sourceId = sourceId;
        this.component = component;
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
        this.iconRes = iconRes;
    }

    // Accepts an explicit title or falls back to the app label of the component.
    // The description is optional.
    private MusicSource(String sourceId, ComponentName component,
                        String title, String description, int iconRes) {
        this.sourceId = sourceId;
        this.component = component;
        // A null title falls back to the application label of the component's package, which is
        // null when that package is not installed.
        this.title = title == null ? resolveAppLabel(component) : title;
        this.description = description;
        this.iconRes = iconRes;
    }

    public MusicSource(String sourceId, ComponentName component) {
        // Used for session default playlists, with no title given, so the label of the component's
        // app becomes the title.
        this(sourceId, component, null, null, R.drawable.cover_non);
    }

    // Returns the explicit title, else the title resource, else an empty string
    public String getTitle(Context context) {
        // The explicit title wins, then the title resource, then "". For example, a null title
        // with titleRes 0 gives "".
        return title == null ? titleRes != 0 ? context.getString(titleRes) : "" : title;
    }

    public String getDescription(Context context) {
        return description == null ? descriptionRes != 0 ? context.getString(descriptionRes) : "" : description;
    }

    @Override
    public ComponentName getComponentName() {
        return component;
    }

    @Override
    public String getPlaylistKey() {
        return sourceId;
    }

    public int getIconRes() {
        return iconRes;
    }

    private String resolveAppLabel(ComponentName component) {
        String label = null;
        PackageManager pm = CoreApplication.getInstance().getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            // The component must not be null here; a missing package leaves appInfo null, and the
            // label null as well.
            appInfo = pm.getApplicationInfo(component.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {}
        if (appInfo != null) {
            label = pm.getApplicationLabel(appInfo).toString();
        }
        return label;
    }

    @Override
    public boolean equals(Object other) {
        boolean equal = false;
        if (other instanceof PlaylistSource) {
            PlaylistSource otherSource = (PlaylistSource) other;
            // The comparison accepts any PlaylistSource, so a MusicSource can equal a
            // StationPlaylist with the same component and key.
            equal = Objects.equals(component, otherSource.getComponentName())
                    && Objects.equals(getPlaylistKey(), otherSource.getPlaylistKey());
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal sources hash alike.
        return Objects.hash(component, getPlaylistKey());
    }

}

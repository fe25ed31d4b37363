/*
 * Names a track kind. `Video` is the only video track, and the JSON values "default" and
 * "coaching" map to the audio tracks.
 */
package com.norlato.api.domain.session.timeline;

import com.google.gson.annotations.SerializedName;

public enum TrackIdentifier {

    Video(true),
    @SerializedName("default")
    Default(false),
    @SerializedName("coaching")
    Coaching(false);

    private boolean video;

    TrackIdentifier(boolean video) {
        this.video = video;
    }

    public boolean isAudio() {
        return !video;
    }
}

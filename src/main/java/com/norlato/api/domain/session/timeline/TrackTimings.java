package com.norlato.api.domain.session.timeline;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;

/**
 * Binds a JSON track key to its list of clips. The timings are built by the `AudioTimelineImpl`
 * deserializer once `registerAdapter` has been called on the builder.
 */
public class TrackTimings {
    @SerializedName("key")
    @Getter
    private TrackIdentifier key;

    @SerializedName("timings")
    @Getter
    private AudioTimelineImpl timings;
}

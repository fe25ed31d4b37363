package com.norlato.api.domain.session.timeline;

import com.norlato.api.domain.session.SessionComponent;
import com.google.gson.annotations.SerializedName;

public class SessionMedia {
    public static final String VIDEO_MIME_TYPE = "video/mp4";
    public static final String AUDIO_MIME_TYPE = "audio/mp4";

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("video_id")
    private String videoId;
    @SerializedName("video_size")
    private String videoSize;
    @SerializedName("audio_id")
    private String audioId;

    @SerializedName("move_id")
    private String moveId;
    @SerializedName("component_id")
    private String componentId;
    @SerializedName("audio_format")
    private String audioFormat;

    private SessionComponent sessionComponent;
    private String url;

    public boolean hasVideo() {
        return videoId != null;
    }

    public boolean hasAudio() {
        return audioId != null;
    }

    /**
     * Uses the video id when present, otherwise the audio id. The result is null when neither is
     * set.
     */
    public String getMediaId() {
        return hasVideo() ? videoId : audioId;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

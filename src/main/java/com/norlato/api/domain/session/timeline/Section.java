package com.norlato.api.domain.session.timeline;

import com.norlato.api.domain.session.SessionComponent;
import com.google.gson.annotations.SerializedName;

import lombok.Getter;

/**
 * The {@code Section} class represents a component of time on the Timeline.
 */
public class Section implements Comparable<Section> {
    private String text;
    @SerializedName("url")
    private String url;
    @Getter
    @SerializedName("duration")
    private Integer duration;
    @Getter
    private Integer rep;
    @SerializedName("start_time")
    private Double startTime;
    @SerializedName("end_time")
    private Double endTime;
    private Long startTimeUs;
    private Long endTimeUs;

    @SerializedName("component_id")
    private String componentId;

    /**
     * @param text the section text
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * @return the section text
     */
    public String getText() {
        return text;
    }

    /**
     * @return the url of this section
     */
    public String getUrl() {
        return url;
    }

    private SectionType type;

    @Getter
    private SessionComponent component;

    /**
     * Creates a section of the given type and time range.
     * @param type the type of section
     * @param componentId the id of the component this section belongs to
     * @param start the start time in microseconds
     * @param end the end time in microseconds
     */
    public Section(SectionType type, String componentId, Long start, Long end) {
        this.type = type;
        this.componentId = componentId;
        startTimeUs = start;
        endTimeUs = end;
    }

    /**
     * Default constructor for deserialization.
     */
    @SuppressWarnings("unused")
    private Section() { }

    /**
     * Requires start_time when the constructor did not set a value. The result is cached:
     * 1.2345678 s becomes 1234568 µs.
     */
    public long getStartTimeUs() {
        if (startTimeUs == null) {
            startTimeUs = Math.round(startTime * 1E6);
        }
        return startTimeUs;
    }

    public long getEndTimeUs() {
        // Falls back to -1 when neither end value is set. The result is cached.
        if ((endTimeUs == null) && (endTime != null)) {
            endTimeUs = Math.round(endTime * 1E6);
        } else if (endTimeUs == null) {
            endTimeUs = -1L;
        }
        return endTimeUs;
    }

    public String getComponentId() {
        return componentId;
    }

    /**
     * Sets the component, checking the componentId is correct
     * @param component the component to associate with this section
     */
    public void setComponent(SessionComponent component) {
        // null clears the component. A non-null component must carry this section's componentId,
        // which must itself be non-null.
        if ((component != null) && (!componentId.equals(component.getId()))) {
            throw new IllegalArgumentException(String.format("Component %s doesn't match section componentId %s", component.getId(), componentId));
        }
        this.component = component;
    }

    /**
     * Indicates if this is a timed event or not.
     * @return {@code true} if this is a single event, {@code false} if it is a timed section.
     */
    public boolean isPoint() {
        // Fills the end cache, so afterwards this is simply start == end.
        getEndTimeUs();
        return ((endTimeUs == null) || (getStartTimeUs() == getEndTimeUs()));
    }

    /**
     * @return the type
     */
    public SectionType getType() {
        // A missing type, including one that matches no serialized name, becomes Unknown and is
        // stored.
        if (type == null) {
            type = SectionType.Unknown;
        }
        return type;
    }

    @Override
    public String toString() {
        return String.format("%s: %d-%d", (type != null) ? type.name() : "Unknown", getStartTimeUs(), getEndTimeUs());
    }

    /**
     * @param section another {@code Section} instance for comparison
     * @return -1, 0, 1 according to comparison between Section timestamp and provided section timestamp
     */
    public int compareWith(Section section) {
        // Orders by start, then longer sections first, then type ordinal. At 0 s, a 0–5 s section
        // sorts before a 0–3 s one.
        int result = Long.compare(this.getStartTimeUs(), section.getStartTimeUs());
        if (result == 0) {
            result = Long.compare(section.getEndTimeUs(), this.getEndTimeUs());
        }
        if (result == 0) {
            result = Integer.compare(this.getType().ordinal(), section.getType().ordinal());
        }
        return result;
    }

    @Override
    public int compareTo(Section section) {
        return compareWith(section);
    }

    /**
     * Ordinal order breaks ties in both comparators. FirstEventType and LastEventType must stay
     * first and last, since the event timeline uses them as probes. Constants without a serialized
     * name are matched by their own name.
     */
    public enum SectionType {
        FirstEventType,
        @SerializedName("comp")
        Component,
        @SerializedName("show_preview_time")
        ShowPreviewTimer,
        @SerializedName("preview_time")
        PreviewTimer,
        @SerializedName("show_rep")
        ShowRep,
        @SerializedName("rep")
        Rep,
        @SerializedName("show_remaining_timer")
        ShowRemainingTimer,
        @SerializedName("remaining_timer")
        RemainingTimer,
        @SerializedName("text_tip")
        TextTip,
        @SerializedName("title")
        Title,
        @SerializedName("next_up")
        NextUp,
        @SerializedName("tutorial")
        Tutorial,
        @SerializedName("show_ffwd")
        ShowFFWD,
        @SerializedName("flash_go")
        FlashGO,
        @SerializedName("show_static_image")
        ShowStaticImage,
        @SerializedName("optional_feedback")
        OptionalFeedback,
        @SerializedName("ffwd_mark")
        FFWDMark,
        @SerializedName("feedback")
        Feedback,
        @SerializedName("show_rest_overlay")
        RestOverlay,
        @SerializedName("complete_component")
        CompleteComponent,

        Subtitle,
        PositionUpdate,
        Unknown,
        LastEventType
    }
}

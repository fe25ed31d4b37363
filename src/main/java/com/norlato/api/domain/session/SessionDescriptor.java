/*
 * Holds the full description of a workout as filled from JSON by Gson, with snake_case keys mapped
 * through @SerializedName and the other fields matched by their names under Gson's default naming.
 * Some getters convert or derive values: duration is truncated to whole units, the rank is
 * unwrapped from Ranks, and coaching is reduced to a yes or no. Equality combines the id with the
 * promotion end date and three lock flags, while the hash uses the id alone.
 */
package com.norlato.api.domain.session;

import com.norlato.api.domain.Color;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Detailed description of a workout session.
 */
@SuppressWarnings("unused")
public final class SessionDescriptor {

    private float duration;
    private String id;
    private String name;
    private boolean paid;
    private String description;
    private boolean unlocked;
    @SerializedName("hide_lock_state")
    private boolean hideLockState;
    @SerializedName("image_url")
    private String imageUrl;
    @SerializedName("plain_image_url")
    private String plainImageUrl;
    @SerializedName("supported_languages")
    private List<String> supportedLanguages;
    private Ranks ranks;
    @SerializedName("application_id")
    private String applicationId;
    @SerializedName("promote_until")
    private Date promoteUntil;
    @SerializedName("calories_burned")
    private int caloriesBurned;
    @SerializedName("coaching_type")
    public CoachingType coachingType;
    @SerializedName("transition_type")
    private String transitionType;
    @SerializedName("background_color")
    private Color backgroundColor;
    @SerializedName("background_image_url")
    private String backgroundImageUrl;
    @SerializedName("create_date")
    private Date createDate;
    @SerializedName("updated_at")
    private Date updatedAt;

    private String attributeColorString;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * The float is cast, dropping the fraction, so 12.9 becomes 12.
     */
    public int getDuration() {
        return (int) duration;
    }

    public int getCaloriesBurned() {
        return caloriesBurned;
    }

    public boolean isPaid() {
        return paid;
    }

    /**
     * Returns null when the JSON had no ranks object; otherwise returns the relative value from
     * Ranks.
     */
    public Double getRanks() {
        return ranks != null ? ranks.getRelative() : null;
    }

    public String getDescription() {
        return description;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public boolean isHideLockState() {
        return hideLockState;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SessionDescriptor that = (SessionDescriptor) o;

        // Ids are compared first, with two null ids counting as equal; then promoteUntil, paid,
        // unlocked and hideLockState must all match. Other fields such as name or duration do not
        // affect equality.
        if ((id != null) ? !id.equals(that.id) : that.id != null) {
            return false;
        }
        if (!Objects.equals(promoteUntil, that.promoteUntil)) {
            return false;
        } else if (paid != that.paid) {
            return false;
        } else if (unlocked != that.unlocked) {
            return false;
        } else return hideLockState == that.hideLockState;
    }

    @Override
    public int hashCode() {
        // Hashes only the id, which stays consistent with equals because equal descriptors always
        // share an id; a null id hashes to 0.
        return (id != null) ? id.hashCode() : 0;
    }

    public String getPlainImageUrl() {
        return plainImageUrl;
    }

    public CoachingType getCoachingType() {
        return coachingType;
    }

    public List<String> getSupportedLanguages() {
        return supportedLanguages;
    }

    public boolean isCoachingEnabled() {
        // True only when a coaching type is present and reports audio; a missing coaching_type key
        // gives false.
        return getCoachingType() != null && getCoachingType().isAudio();
    }
}

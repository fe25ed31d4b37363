/*
 * Holds a lighter workout summary filled from JSON by Gson, with snake_case keys mapped through
 * @SerializedName. A few getters derive values: duration is truncated, the relative rank is
 * unwrapped from Ranks, the free flag inverts paid, and coaching reduces to whether the type is
 * audio.
 */
package com.norlato.api.domain.session.shell;

import com.norlato.api.domain.session.CoachingType;
import com.norlato.api.domain.session.Ranks;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Workout object, lighter weight than SessionDescriptor
 */
public class SessionShell {

    private String id;
    private String name;
    private String description;

    private float duration;

    @SerializedName("application_id")
    private String applicationId;

    @SerializedName("user_id")
    private String userId;

    private boolean paid;
    private boolean unlocked;

    @SerializedName("hide_lock_state")
    private boolean hideLockState;

    @SerializedName("image_url")
    private String imageUrl;

    @SerializedName("coaching_type")
    private CoachingType coachingType;

    @SerializedName("supported_languages")
    private List<String> supportedLanguages;

    @SerializedName("calories_burned")
    private int caloriesBurned;

    private Ranks ranks;

    @SerializedName("template_id")
    private String templateId;

    @SerializedName("category_names")
    private String categoryNames;

    private RecommendationReason reason;

    /**
     * Boxed so that a missing difficulty key leaves null rather than 0.
     */
    private Double difficulty;

    /** The shell of the fit test session */
    @SerializedName("initial")
    private boolean isFitTest;

    public Double getRelative() {
        // Returns null when no ranks object was present in the JSON.
        return ranks != null ? ranks.getRelative() : null;
    }

    public int getDuration() {
        // Casting the float drops the fraction, so 29.7 gives 29.
        return (int) duration;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public int getCaloriesBurned() {
        return caloriesBurned;
    }

    public String getTemplateId() {
        return templateId;
    }

    public RecommendationReason getReason() {
        return reason;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public boolean isHideLockState() {
        return hideLockState;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return difficulty of the session, or {@code null} if it has none
     */
    public Double getDifficulty() {
        return difficulty;
    }

    public boolean isFitTest() {
        // Read from the JSON key initial rather than a key named after the field.
        return isFitTest;
    }

    /**
     * A session that is not paid is free.
     */
    public boolean isFree() {
        // A missing paid key leaves the default false, so such a session reports as free.
        return !paid;
    }

    public CoachingType getCoachingType() {
        return coachingType;
    }

    public List<String> getSupportedLanguages() {
        return supportedLanguages;
    }

    public boolean isCoachingEnabled() {
        // False when coaching_type is missing; otherwise defers to the type's isAudio.
        return getCoachingType() != null && getCoachingType().isAudio();
    }

}

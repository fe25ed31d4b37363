/*
 * Holds a user's fitness level, session duration and goals under snake_case JSON names.
 */
package com.norlato.api.domain.user;

import com.google.gson.annotations.SerializedName;

public final class FitnessPreferences {
    @SerializedName("fitness_level")
    private Integer fitnessLevel;

    @SerializedName("session_duration")
    private Integer sessionDuration;

    @SerializedName("fitness_goals")
    private String fitnessGoals;

    public int getFitnessLevel() {
        // Unboxes the Integer field, so it must already be set by deserialization or by the
        // setter.
        return fitnessLevel;
    }

    public void setFitnessLevel(int fitnessLevel) {
        this.fitnessLevel = fitnessLevel;
    }
}

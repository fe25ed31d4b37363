/*
 * Trainer profile that Gson parses from snake_case JSON keys, with plain text fields and several
 * StreamUrls video sets. The getters expose most fields, and isSameTrainer compares two profiles
 * by id alone.
 */
package com.norlato.api.domain.user;

import com.norlato.api.domain.video.StreamUrls;
import com.google.gson.annotations.SerializedName;

public class Trainer {
    private String id;
    private String name;
    private Gender gender;
    /**
     * Annotated fields map snake_case keys; id, name, gender, description and key use their field
     * names as keys.
     */
    @SerializedName("description_title")
    private String descriptionTitle;
    private String description;
    private String key;
    @SerializedName("image_url")
    private String imageUrl;
    @SerializedName("description_video_urls")
    private StreamUrls descriptionVideoUrl;
    @SerializedName("premium_video_urls")
    private StreamUrls premiumVideoUrl;
    @SerializedName("program_video_urls")
    private StreamUrls programVideoUrl;
    @SerializedName("fit_test_preview_video_urls")
    private StreamUrls fitTestPreviewVideoUrl;
    @SerializedName("sign_up_video_urls")
    private StreamUrls signUpVideoUrl;

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public StreamUrls getDescriptionVideoUrl() {
        return descriptionVideoUrl;
    }

    public StreamUrls getFitTestPreviewVideoUrl() {
        return fitTestPreviewVideoUrl;
    }

    public String getDescription() {
        return description;
    }

    public Gender getGender() {
        return gender;
    }

    public String getDescriptionTitle() {
        return descriptionTitle;
    }

    /**
     * Compares ids with String.equals. The argument and its id must be non-null, or this throws
     * NullPointerException; a null id on this object just gives false.
     */
    public boolean isSameTrainer(Trainer trainer) {
        return trainer.getId().equals(getId());
    }

}

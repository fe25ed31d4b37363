/*
 * Avatar record that Gson fills from JSON: an id, a URL, a type, and nested image and badge
 * objects that each hold only a URL.
 */
package com.norlato.api.domain.user;

import com.google.gson.annotations.SerializedName;

public final class Avatar {

    private Image image;
    private Badge badge;
    private String name;
    private String id;
    private String url;
    /**
     * Gson reads this field from the JSON key object_type; fields without the annotation use their
     * own names as keys.
     */
    @SerializedName("object_type")
    private String objectType;

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }

    public String getObjectType() {
        return objectType;
    }

    public Image getImage() {
        return image;
    }

    public static class Image {
        private String url;

        public String getUrl() {
            return url;
        }
    }

    public static class Badge {
        private String url;
    }
}

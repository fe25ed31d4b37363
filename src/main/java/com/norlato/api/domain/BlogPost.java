/*
 * Holds one blog post as Gson fills it from JSON. Gson sets the private fields directly and there
 * are no setters, so the object is read-only after parsing.
 */
package com.norlato.api.domain;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A blog article from the feed, shown as a dashboard card that opens url.
 */
public final class BlogPost {

    private String title;

    private String description;

    @SerializedName("image_url")
    private String imageUrl;

    private String url;

    /**
     * Whether this key's text parses into a Date depends on the date handling the Gson instance is
     * built with.
     */
    @SerializedName("published_date")
    private Date publishedDate;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public Date getPublishedDate() {
        return publishedDate;
    }

    /**
     * The post's date, which is its published date.
     */
    public Date getDate() {
        // Both getters return the one field, so they can never differ.
        return publishedDate;
    }
}

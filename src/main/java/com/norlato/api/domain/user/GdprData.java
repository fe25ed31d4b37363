/*
 * Serializable envelope whose only content is the GDPR status read from the JSON "data" key; its
 * getter returns that status as it is.
 */
package com.norlato.api.domain.user;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GdprData implements Serializable {

    @SerializedName("data")
    private GdprStatus gdprStatus; // can be null

    // -----------------------------------------------
    // Getters
    // -----------------------------------------------

    public GdprStatus getGdprStatus() {
        return gdprStatus;
    }
}

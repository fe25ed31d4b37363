/*
 * Holds one code string that Gson fills from the JSON "code" key.
 */
package com.norlato.api.domain.auth;

import com.google.gson.annotations.SerializedName;

public class CodeResponse {

    @SerializedName("code")
    private String code;

    public String getCode() {
        return code;
    }
}

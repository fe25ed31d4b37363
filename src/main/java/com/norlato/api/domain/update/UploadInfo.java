/*
 * Upload target read from JSON: an access token and the URL to upload to.
 */
package com.norlato.api.domain.update;

import com.google.gson.annotations.SerializedName;

public final class UploadInfo {

  @SerializedName("access_token")
  private String accessToken;

  @SerializedName("upload_url")
  private String uploadUrl;

  public String getAccessToken() {
    return accessToken;
  }

  public String getUploadUrl() {
    return uploadUrl;
  }

}

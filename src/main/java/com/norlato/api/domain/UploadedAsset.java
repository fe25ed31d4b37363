/*
 * Adds to the asset types the url of the uploaded file, which Gson fills from the response.
 */
package com.norlato.api.domain;

/**
 * An asset returned after an upload; url is where the uploaded file can be read.
 */
public class UploadedAsset extends DomainAsset {

    private String url;

    public String getUrl() {
        return url;
    }
}

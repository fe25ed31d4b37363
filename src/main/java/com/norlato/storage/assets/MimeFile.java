/*
 * Pairs a file path with its MIME type, both fixed at construction.
 */
package com.norlato.storage.assets;

class MimeFile {

    final String path;
    final String mimeType;

    MimeFile(String path, String mimeType) {
        this.path = path;
        this.mimeType = mimeType;
    }

}

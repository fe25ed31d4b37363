/*
 * Tracks one downloadable session media file: where it comes from, which session and template it
 * belongs to, its download progress and status, and server metadata read from response headers. A
 * download flow sets status, byte counts, file path and download id through setters. readHeaders
 * fills the md5, object id and content length, which hasMetadata and toMetadataMap later report.
 * Session and template fields are fixed at construction and feed the metadata map.
 */
package com.norlato.api.domain.session.assets;

import android.text.TextUtils;

import com.norlato.api.domain.session.timeline.SessionMedia;
import com.google.gson.annotations.Expose;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AssetInfo implements Cloneable {

    private String md5;
    private String objectId;

    /**
     * getStatus restores PENDING_LOAD if this is later set to null.
     */
    private CachedAssetStatus status = CachedAssetStatus.PENDING_LOAD;

    /**
     * reason why the FAILED_* status is set
     */
    private Reason reason = Reason.DEFAULT;

    @Expose
    private float loadPercentage;

    private String url;
    private String filePath;
    private String mimeType;

    private String sessionId;
    private String sessionName;
    private String templateId;
    private String templateName;

    private int contentLength;
    private int loadByteSize;

    /**
     * reference to video or audio id
     */
    private String videoOrAudioId;

    /**
     * reference to file downloadId
     */
    private long downloadId;

    private SessionMedia media;

    private Date touchDate;
    private List<String> moveVideoIds;
    private List<String> moveAudioIds;

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Delegates to cloneAsset so subclasses can change how copies are made; Object.clone makes
        // a shallow copy, so the media, dates and id lists are shared with the original.
        return cloneAsset();
    }

    public AssetInfo(final String url, final String mimeType, final String sessionId, final String sessionName,
                     final String templateId, final String templateName) {
        this.url = url;
        this.mimeType = mimeType;
        this.sessionId = sessionId;
        this.sessionName = sessionName;
        this.templateId = templateId;
        this.templateName = templateName;
    }

    public AssetInfo(final SessionMedia media, final String sessionId, final String sessionName,
                     final String templateId, final String templateName) {
        // Any media with video becomes video/mp4 and all other media audio/mp4, the exact strings
        // isVideo and isAudio compare against. A null media throws before any field is set.
        this(media.getUrl(), media.hasVideo() ? "video/mp4" : "audio/mp4", sessionId, sessionName,
                templateId, templateName);
        this.media = media;
    }

    public CachedAssetStatus getStatus() {
        // Writes the default back into the field, so a status cleared with setStatus(null) reads
        // and stays PENDING_LOAD after the first call; toString reads the field directly and
        // prints null until then.
        if (status == null) {
            status = CachedAssetStatus.PENDING_LOAD;
        }
        return status;
    }

    public Reason getReason() {
        return reason;
    }

    public void setReason(Reason reason) {
        this.reason = reason;
    }

    public float getLoadPercentage() {
        return loadPercentage;
    }

    public void setLoadPercentage(float loadPercentage) {
        this.loadPercentage = loadPercentage;
    }

    public int getLoadByteSize() {
        return loadByteSize;
    }

    public void setLoadByteSize(int loadByteSize) {
        this.loadByteSize = loadByteSize;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public String getMd5() {
        return md5;
    }

    public void setStatus(final CachedAssetStatus status) {
        this.status = status;
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(final String filePath) {
        this.filePath = filePath;
    }

    public String getObjectId() {
        return objectId;
    }

    public int getContentLength() {
        return contentLength;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getVideoOrAudioId() {
        return videoOrAudioId;
    }

    public void setVideoOrAudioId(String videoOrAudioId) {
        this.videoOrAudioId = videoOrAudioId;
    }

    public SessionMedia getMedia() {
        return media;
    }

    public String getMediaId() {
        return media != null ? media.getId() : null;
    }

    public void readHeaders(final Map<String, String> headers) {
        // Headers are looked up with these exact key spellings. A missing X-Object-Id is replaced
        // by a text that embeds the whole header map, so objectId is never null after this call,
        // and hasMetadata then depends only on Content-MD5.
        this.md5 = headers.get("Content-MD5");
        String objectId = headers.get("X-Object-Id");
        if (objectId == null) {
            objectId = String.format("<error: no asset id in headers: %s>", headers);
        }
        this.objectId = objectId;
        // Integer.valueOf throws NumberFormatException when Content-Length is absent or not a
        // decimal int, and by then md5 and objectId have already been updated.
        this.contentLength = Integer.valueOf(headers.get("Content-Length"));
    }

    public boolean hasMetadata() {
        return this.md5 != null && this.objectId != null;
    }

    public boolean isVideo() {
        return Objects.equals(getMimeType(), "video/mp4");
    }

    public boolean isAudio() {
        return Objects.equals(getMimeType(), "audio/mp4");
    }

    /**
     * Object ID is always put, possibly null if readHeaders was never called. Session id and name
     * are added together whenever the id is non-empty, even if the name is null; the template name
     * is added only when both the template id and the name are non-empty.
     */
    public Map<String, String> toMetadataMap() {
        final Map<String, String> metadataMap = new HashMap<>();
        metadataMap.put("Object ID", getObjectId());
        if (!TextUtils.isEmpty(this.sessionId)) {
            metadataMap.put("session_id", this.sessionId);
            metadataMap.put("session_name", this.sessionName);
        }
        if (!TextUtils.isEmpty(this.templateId)) {
            metadataMap.put("template_id", this.templateId);
            if (!TextUtils.isEmpty(this.templateName)) {
                metadataMap.put("template_name", this.templateName);
            }
        }
        return metadataMap;
    }

    protected AssetInfo cloneAsset() throws CloneNotSupportedException {
        return (AssetInfo) super.clone();
    }

    @Override
    public String toString() {
        return String.format("url: %1$s; file path: %2$s; status: %3$s; md5: %4$s; content-length: %5$d ",
                url, filePath, status, md5, contentLength);
    }

}

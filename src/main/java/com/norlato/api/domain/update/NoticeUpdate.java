/*
 * Builds a Notice from a notice update's common fields and its own style, tracking id, content URL
 * and action list.
 */
package com.norlato.api.domain.update;

import com.norlato.api.domain.notice.Notice;
import com.norlato.api.domain.notice.NoticeAction;
import com.norlato.api.domain.notice.NoticeStyle;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class NoticeUpdate extends Update {

    @SerializedName("content_url")
    private String contentUrl;

    @SerializedName("tracking_id")
    private String trackingId;

    private NoticeStyle style;

    @SerializedName("urls")
    private List<NoticeAction> actions;

    @Override
    public Object getObject() {
      return toNotice();
    }

    /**
     * The stored Notice is reused, or a new one is created and stored, then refreshed on every
     * call, so getObject always reflects the current fields.
     */
    @SuppressWarnings("unchecked")
    public Notice toNotice() {
        Notice object = (Notice) super.getObject();
        if (object == null) {
            object = new Notice();
            setObject(object);
        }
        object.setTitle(getTitle());
        object.setContent(getContent());
        object.setStyle(style);
        object.setTrackingId(trackingId);
        object.setContentUrl(contentUrl);
        object.setActions(actions);
        return object;
    }

}

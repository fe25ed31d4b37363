/*
 * Forwards each media button event from the session as an app-wide broadcast under a fixed action,
 * copying the original intent's extras, and always reports the event as handled.
 */
package com.norlato.music;

import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;

import com.norlato.core.broadcast.BroadcastHelper;

public class MediaButtonCallback extends MediaSessionCompat.Callback {

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

        // Re-broadcast the media button event for the app to handle
        Intent intent = new Intent(mediaButtonEvent);
        // The action is replaced so receivers match on this fixed string rather than on the system
        // media button action.
        intent.setAction("MediaActionsReceiver.ACTION_MEDIA_BUTTON");
        BroadcastHelper.sendGlobalBroadcast(intent);
        return true;
    }

}

/*
 * Defines the session player view drawn on the cast receiver's display by inflating the remote
 * layout into a SessionPlayerView. The one- and two-argument constructors pass a null attribute
 * set and a zero default style on to the three-argument one.
 */
package com.norlato.pt.ui.session.player.cast;

import android.content.Context;
import android.util.AttributeSet;

import com.norlato.pt.R;
import com.norlato.pt.ui.session.player.SessionPlayerView;

/**
 * Session player layout that is rendered on the remote display.
 */
public class RemoteDisplaySessionPlayerLayout extends SessionPlayerView {

    public RemoteDisplaySessionPlayerLayout(Context context) {
        this(context, null);
    }

    public RemoteDisplaySessionPlayerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RemoteDisplaySessionPlayerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.v_session_player_chromecast_remote, this);
    }
}

/*
 * Session player view that inflates its own control layout in the constructor, so it can be built
 * in code as well as from XML.
 */
package com.norlato.pt.ui.session.player;

import android.content.Context;
import android.util.AttributeSet;

import com.norlato.pt.R;

public class SessionPlayerLayout extends SessionPlayerView {
    public SessionPlayerLayout(Context context) {
        this(context, null);
    }

    public SessionPlayerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SessionPlayerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Insert the player controls.
        inflate(getContext(), R.layout.v_session_player, this);
    }

    public static SessionPlayerLayout create(Context context) {
        SessionPlayerLayout layout = new SessionPlayerLayout(context);
        // onFinishInflate runs by itself only for XML-inflated views, so it is called here to let
        // the parent look up the video view.
        layout.onFinishInflate();

        return layout;
    }
}

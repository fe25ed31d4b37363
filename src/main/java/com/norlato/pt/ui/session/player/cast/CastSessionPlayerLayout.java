/*
 * Builds the session player view shown on the phone while casting by inflating the cast layout
 * into a SessionPlayerView; each constructor ends in the three-argument one.
 */
package com.norlato.pt.ui.session.player.cast;

import android.content.Context;
import android.util.AttributeSet;

import com.norlato.pt.R;
import com.norlato.pt.ui.session.player.SessionPlayerView;

/**
 * Session player layout shown on the device while a session is cast.
 */
public class CastSessionPlayerLayout extends SessionPlayerView {

    public CastSessionPlayerLayout(Context context) {
        this(context, null);
    }

    public CastSessionPlayerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CastSessionPlayerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.v_session_player_chromecast_main, this);
    }

    public static CastSessionPlayerLayout create(Context context) {
        CastSessionPlayerLayout layout = new CastSessionPlayerLayout(context);
        // The framework calls onFinishInflate only for views inflated from XML, so a layout built
        // in code calls it by hand.
        layout.onFinishInflate();
        return layout;
    }
}

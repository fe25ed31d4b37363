/*
 * Music annotation whose isPaused override always reports paused, whatever the playback state;
 * everything else comes from MusicAnnotation.
 */
package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.util.AttributeSet;

public class CastMusicAnnotation extends MusicAnnotation {
    public CastMusicAnnotation(Context context) {
        this(context, null);
    }

    public CastMusicAnnotation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CastMusicAnnotation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean isPaused() {
        return true;
    }
}

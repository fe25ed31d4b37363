/*
 * Row view for one music source; it inflates its layout into itself and toggles a lock icon and a
 * speaker icon. Locked rows show the lock and hide the speaker. The adapter then decides for each
 * row whether the speaker is shown and in which state.
 */
package com.norlato.pt.ui.session.music;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norlato.pt.R;

public class PlaylistView extends FrameLayout {

    private ImageView speakerIcon, lockIcon;
    private boolean locked = false;

    public PlaylistView(Context context) {
        super(context);
        initViews();
    }

    public PlaylistView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PlaylistView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.v_music_source, this);
        lockIcon = findViewById(R.id.music_source_lock);
        speakerIcon = findViewById(R.id.music_source_speaker);
    }

    /**
     * The lock and speaker icons are shown one at a time, but a later setVolumeOn or hideSpeaker
     * call can still change the speaker.
     */
    public void setLocked(boolean locked) {
        if (this.locked != locked) {
            this.locked = locked;
        }
        if (locked) {
            lockIcon.setVisibility(View.VISIBLE);
            speakerIcon.setVisibility(View.GONE);
        } else {
            lockIcon.setVisibility(View.GONE);
            speakerIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The selected state picks the volume-on image from the drawable's state list, and the negated
     * attribute picks the off image.
     */
    public void setVolumeOn(boolean volumeOn) {
        speakerIcon.setVisibility(View.VISIBLE);
        if (volumeOn) {
            speakerIcon.setImageState(new int[]{android.R.attr.state_selected}, false);
        } else {
            speakerIcon.setImageState(new int[]{-android.R.attr.state_selected}, false);
        }
    }

    public void hideSpeaker() {
        speakerIcon.setVisibility(View.GONE);
    }

    public boolean isLocked() {
        return locked;
    }

    public static PlaylistView create(Context context) {
        PlaylistView playlistView = new PlaylistView(context);
        // Called by hand because the view is built in code, not inflated from XML.
        playlistView.onFinishInflate();
        return playlistView;
    }
}

/*
 * Frame layout that hosts the session video container and hands out an annotation covering the
 * views inside it. The container is looked up once inflation finishes, so getVideoView returns
 * null until onFinishInflate has run.
 */
package com.norlato.pt.ui.session.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norlato.pt.R;
import com.norlato.pt.ui.session.player.annotation.SessionAnnotation;

public class SessionPlayerView extends FrameLayout {
    private ViewGroup videoView;

    public SessionPlayerView(Context context) {
        this(context, null);
    }

    public SessionPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SessionPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        videoView = findViewById(R.id.session_video_view);
    }

    public ViewGroup getVideoView() {
        return videoView;
    }

    public SessionAnnotation getSessionAnnotation() {
        // Delegates to CompositeSessionAnnotation.create on every call; nothing is stored on this
        // view.
        return CompositeSessionAnnotation.create(this);
    }
}

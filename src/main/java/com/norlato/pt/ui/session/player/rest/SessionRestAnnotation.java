/*
 * Shows a full-size overlay during rest periods of a session. It inflates its layout, loads the
 * rest image supplied by TrainerPlaceholder, and shows or hides itself in response to RestOverlay
 * section boundaries from the player; the other annotation callbacks are ignored.
 */
package com.norlato.pt.ui.session.player.rest;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.core.AppLocale;
import com.norlato.pt.R;
import com.norlato.pt.ui.session.player.PlayerController;
import com.norlato.pt.ui.session.player.annotation.SessionAnnotation;
import com.norlato.state.TrainerPlaceholder;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SessionRestAnnotation extends RelativeLayout implements SessionAnnotation {

    /**
     * Default drawable, replaced by TrainerPlaceholder's rest drawable once inflation finishes.
     */
    private int imageResId = R.drawable.session_rest_adrian;

    public SessionRestAnnotation(Context context) {
        super(context);
        initView();
    }

    public SessionRestAnnotation(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SessionRestAnnotation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        AppLocale.applyLocale(getContext());
        inflate(getContext(), R.layout.v_session_rest, this);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        ImageView imageView = findViewById(R.id.session_rest_image);
        // The same resource is used as the placeholder and noFade is set, so the image appears
        // without a transition.
        imageResId = TrainerPlaceholder.getInstance().getRestDrawable();
        // Load the image
        Picasso.get()
                .load(imageResId)
                .placeholder(imageResId)
                .fit()
                .centerCrop()
                .noFade()
                .into(imageView);
    }

    @Override public void setSessionPlayerController(PlayerController sessionPlayerController) {
    }

    @Override public void setSession(Session session) {
    }

    @Override public void onSessionPlayerReleased() {
    }

    @Override public void onSessionComponentStarted(SessionComponent component) {
    }

    @Override public void onSessionPaused(SessionComponent component) {
    }
    
	@Override public void onSessionEvent(SectionBoundary boundary, long playerPosition) {
		// A RestOverlay start shows the view and raises it above its siblings, and a RestOverlay
		// end hides it. Boundaries of other section types are ignored.
		if (boundary.isOfType(Section.SectionType.RestOverlay) && boundary.isStart()) {
            setVisibility(View.VISIBLE);
            bringToFront();
		} else if (boundary.isOfType(Section.SectionType.RestOverlay) && boundary.isEnd()) {
			hideView();
		}
	}
	
	/**
	 * After a seek the overlay is hidden first, then each section passed in is replayed as a start
	 * boundary, so it reappears only if one of them is a RestOverlay. For example, a seek into a
	 * rest section makes it visible again.
	 */
	@Override public void onSessionSeek(List<Section> sections, boolean started, long position) {
		hideView();
		for (Section s : sections) {
			onSessionEvent(new SectionBoundary(s, true), position);
		}
	}

    private void hideView() {
        setVisibility(View.GONE);
    }

}

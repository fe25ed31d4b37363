/*
 * A text label that shows the name of the session component currently playing, driven by section
 * boundary events from the player. A seek clears the label, then replays a start boundary for each
 * section passed in, so the last component section in the list sets the name. Boundaries for other
 * section types, and end boundaries, leave the text as it is. A missing or hidden component blanks
 * the label. The right padding read after inflation is reapplied on every size change.
 */
package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.core.ui.TextViewUtils;
import com.norlato.core.ui.WindowUtils;
import com.norlato.pt.ui.session.player.PlayerController;

import java.util.List;

public class ComponentNameAnnotation extends TextView implements SessionAnnotation {

    private int paddingRight;

    public ComponentNameAnnotation(Context context) {
        this(context, null);
    }

    public ComponentNameAnnotation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentNameAnnotation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Captures the layout's right padding once, so every later size change hands
        // WindowUtils.applyRightPadding the same base value.
        paddingRight = getPaddingRight();
        TextViewUtils.compensateFontScale(getContext(), this);
    }

    @Override
    public void setSessionPlayerController(PlayerController playerController) {
        // Do nothing.
    }

    @Override
    public void setSession(Session session) {
        // Do nothing.
    }

    @Override
    public void onSessionSeek(List<Section> sections, boolean fromUser, final long seconds) {
        // Clearing first means the label ends empty when none of the given sections is a component
        // section.
        clearText();
        for (Section section : sections) {
            onSessionEvent(new SectionBoundary(section, true), seconds);
        }
    }

    @Override
    public void onSessionComponentStarted(SessionComponent component) {

    }

    @Override
    public void onSessionPaused(SessionComponent component) {
        // Do nothing.
    }

    @Override
    public void onSessionPlayerReleased() {
        // Do nothing.
    }

    @Override
    public void onSessionEvent(SectionBoundary event, long time) {
        // Only component start boundaries change the text, so a name stays shown after its section
        // ends until the next start or seek.
        if (event.isOfType(Section.SectionType.Component) && event.isStart()) {
            SessionComponent component = event.getSection().getComponent();
            if (component != null && !component.isHidden()) {
                setText(component.getName());
            }
            else {
                clearText();
            }
        }
    }

    private void clearText() {
        setText("");
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Uses the padding captured in onFinishInflate; if the view was built in code without
        // inflation, paddingRight is still 0 here.
        WindowUtils.applyRightPadding(getContext(), this, paddingRight);
    }

}

/*
 * An overlay that is visible only while a preview timer section of the session timeline is
 * running. onSessionEvent shows it on the start boundary of a ShowPreviewTimer or PreviewTimer
 * section and hides it on the end boundary. Boundaries of other section types leave it as it is. A
 * seek first hides it, then replays each given section as a start boundary, so it ends visible
 * only if one of those sections is a preview section.
 */
package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.pt.ui.session.player.PlayerController;

import java.util.List;

public class OverlayAnnotation extends FrameLayout implements SessionAnnotation {

    public OverlayAnnotation(Context context) {
        super(context);
    }

    public OverlayAnnotation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverlayAnnotation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // ----------------------------------------------------------------------
    // -- SessionAnnotation
    // ----------------------------------------------------------------------

    @Override
    public void setSessionPlayerController(final PlayerController controller) {
        // Nothing here
    }

    @Override
    public void setSession(final Session session) {
        // Nothing here
    }

    @Override
    public void onSessionComponentStarted(final SessionComponent component) {
        // Nothing here
    }

    @Override
    public void onSessionPaused(final SessionComponent component) {
        // Nothing here
    }

    @Override
    public void onSessionEvent(final SectionBoundary boundary, final long millis) {
        // Show the overlay when the show preview/preview section starts, and hide it when the section ends
        if (boundary.isOfType(Section.SectionType.ShowPreviewTimer) || boundary.isOfType(Section.SectionType.PreviewTimer)) {
            // INVISIBLE rather than GONE keeps the overlay's layout space while hidden.
            setVisibility(boundary.isStart() ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    public void onSessionSeek(final List<Section> sections, final boolean scheduled, final long newPosition) {
        // Hide at the beginning of the seek
        hide();

        // Handle section events
        for (final Section section : sections) {
            // Each section is treated as just started at the new position; only preview sections
            // can turn the overlay back on.
            onSessionEvent(new SectionBoundary(section, true), newPosition);
        }
    }

    @Override
    public void onSessionPlayerReleased() {
        // Nothing here
    }

    private void hide() {
        // Used by the seek handler to reset the overlay before sections are replayed.
        setVisibility(INVISIBLE);
    }

}

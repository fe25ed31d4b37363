/*
 * Shows a still image for ShowStaticImage sections of the session timeline. A start boundary
 * records its URL, loads it with Picasso sized to the view, and shows and raises the view; an end
 * boundary hides it. Reloads also run when the view's size changes, so the request always matches
 * the current measurements. A seek replays each section passed over through the same handler.
 */
package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.util.AttributeSet;

import com.norlato.api.b.ImageUrls;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.pt.ui.session.player.PlayerController;
import com.squareup.picasso.Picasso;

import java.util.List;

public final class ShowStaticImageAnnotation extends android.support.v7.widget.AppCompatImageView implements SessionAnnotation {

    /**
     * Last URL requested; kept after the view is hidden so a repeated URL is not downloaded again.
     */
    private String imageUrl;

    public ShowStaticImageAnnotation(Context context) {
        super(context);
    }

    public ShowStaticImageAnnotation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowStaticImageAnnotation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Nothing loads until a URL is known; the pending request for this view is cancelled before
     * the new one starts.
     */
    private void reloadImage() {
        if (null != imageUrl) {
            Picasso.get().cancelRequest(this);
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            // The URL is adjusted for the current measured size, which is 0 before the view is
            // laid out; onSizeChanged then calls this again with the real size.
            String imageUrl = ImageUrls.imageSizeUrl(this.imageUrl, width, height);
            Picasso.get().load(imageUrl).fit().centerCrop().into(this);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reloadImage();
    }

    @Override
    public void setSessionPlayerController(PlayerController controller) {

    }

    @Override
    public void setSession(Session session) {

    }

    @Override
    public void onSessionPlayerReleased() {

    }

    @Override
    public void onSessionComponentStarted(SessionComponent component) {

    }

    @Override
    public void onSessionPaused(SessionComponent component) {

    }

    @Override
    public void onSessionEvent(SectionBoundary event, long positionUS) {
        if (event.isOfType(Section.SectionType.ShowStaticImage) && event.isStart()) {

            final String newUrl = null != event.getSection() ? event.getSection().getUrl() : null;

            // A repeated URL, for example from replays on seek, does not reload the image; the
            // view is only shown and raised again if it was hidden.
            if (null != newUrl && !newUrl.equals(imageUrl)) {
                imageUrl = newUrl;
                reloadImage();
                setVisibility(VISIBLE);
                bringToFront();
            } else if (null != newUrl && getVisibility() != VISIBLE) {
                setVisibility(VISIBLE);
                bringToFront();
            }

        } else if (event.isOfType(Section.SectionType.ShowStaticImage) && event.isEnd()) {
            // Hides the image but keeps imageUrl, so a later start with the same URL only shows
            // the view again.
            setVisibility(GONE);
        }
    }

    @Override
    public void onSessionSeek(List<Section> sectionsRewoundOver, boolean isForward, long newPositionUS) {
        // Replays passed-over sections without hiding first, so an image already shown stays
        // visible unless a replayed end boundary hides it.
        for (Section s : sectionsRewoundOver) {
            onSessionEvent(new SectionBoundary(s, true), newPositionUS);
        }
    }
}

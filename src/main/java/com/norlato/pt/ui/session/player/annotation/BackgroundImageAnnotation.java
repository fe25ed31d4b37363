/*
 * Image view that shows the session's picture behind the player and pauses playback when tapped.
 * setSession picks the URL, and Picasso fetches the image at the view's measured size, fetching it
 * again whenever the size changes. The other session callbacks do nothing.
 */
package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.norlato.api.b.ImageUrls;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.pt.ui.session.player.PlayerController;
import com.squareup.picasso.Picasso;

import java.util.List;

public final class BackgroundImageAnnotation extends AppCompatImageView implements SessionAnnotation {
    private String imageUrl;

    private PlayerController playerController;

    public BackgroundImageAnnotation(Context context) {
        super(context);
    }

    public BackgroundImageAnnotation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackgroundImageAnnotation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Cancels any earlier request on this view first, so an older, slower load cannot replace the
     * newer image.
     */
    private void reloadSessionImage() {
        if (imageUrl != null) {
            Picasso.get().cancelRequest(this);

            // Before the first layout both sizes are 0; onSizeChanged calls this again once the
            // real sizes are known.
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            String imgUrl = ImageUrls.imageSizeUrl(imageUrl, width, height);
            Picasso.get().load(imgUrl).fit().centerCrop().into(this);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reloadSessionImage();
    }

    @Override
    public void setSessionPlayerController(PlayerController playerController) {
        this.playerController = playerController;
        // The listener reads the field on each tap, so a controller later set to null makes taps
        // do nothing.
        setOnClickListener(view -> {
            if (this.playerController != null)
                this.playerController.pause();
        });
    }

    @Override
    public void setSession(Session session) {
        if (session != null) {
            // Prefers the plain image URL and falls back to the regular one only when the plain
            // one is null.
            String imageUrl = session.getPlainImageUrl();
            if (imageUrl == null) {
                imageUrl = session.getImageUrl();
            }

            // Empty URLs and the URL already shown are skipped, so repeated calls for the same
            // session do not restart the load; a null session leaves the current image.
            if (!TextUtils.isEmpty(imageUrl) && !TextUtils.equals(this.imageUrl, imageUrl)) {
                this.imageUrl = imageUrl;
                reloadSessionImage();
            }
        }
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
    public void onSessionEvent(SectionBoundary sectionBoundary, long sessionTimeUs) {
    }

    @Override
    public void onSessionSeek(List<Section> sections, boolean wasPlaying, long timeUs) {
    }
}

/*
 * Loading overlay showing the session's name and image. It appears, after a 300 ms delay and a 300
 * ms fade, when a component starts, and it disappears at once on a pause or any section boundary.
 * setSession fills the content, preferring the plain image URL. Only player callbacks drive
 * visibility. Seeks and player release leave it unchanged.
 */
package com.norlato.pt.ui.session.player.cast;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.api.b.ImageUrls;
import com.norlato.pt.R;
import com.norlato.pt.ui.session.player.PlayerController;
import com.norlato.pt.ui.session.player.annotation.SessionAnnotation;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Loading animation shown while waiting for session playback to start
 */
public class CastSessionLoadingAnnotation extends RelativeLayout implements SessionAnnotation
{
    private final ImageView image;
    private final TextView title;

    public CastSessionLoadingAnnotation(Context context)
    {
        this(context, null);
    }

    public CastSessionLoadingAnnotation(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CastSessionLoadingAnnotation(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // The layout is inflated into this view so the image and title lookups find its children.
        inflate(getContext(), R.layout.v_cast_session_loading_annotation, this);

        image = findViewById(R.id.session_image);
        title = findViewById(R.id.session_title);

    }


    @Override
    public void setSessionPlayerController(PlayerController controller)
    {

    }

    @Override
    public void setSession(Session session)
    {
        if (session != null) {
            title.setText(session.getName());

            String filteredImageUrl = session.getPlainImageUrl();
            // The plain image URL is preferred, with a fallback to the regular image URL when the
            // plain one is null or empty.
            String imageUrl = TextUtils.isEmpty(filteredImageUrl) ? session.getImageUrl(): filteredImageUrl;

            loadImage(imageUrl);
        }
    }

    private void loadImage(String imageUrl)
    {
        if (!TextUtils.isEmpty(imageUrl)) {
            // The URL is sized to the image view's measured dimensions at the time setSession
            // runs.
            String resizedImageUrl = ImageUrls
                    .imageSizeUrl(imageUrl, image.getMeasuredWidth(), image.getMeasuredHeight());
            Picasso.get().load(resizedImageUrl)
                    .into(image);
        }
    }

    @Override
    public void onSessionComponentStarted(SessionComponent component)
    {
        show();
    }

    @Override
    public void onSessionPaused(SessionComponent component)
    {
        hide();
    }

    @Override
    public void onSessionEvent(SectionBoundary boundary, long milliSeconds)
    {
        // Every section boundary hides the overlay, so the first boundary reached during playback
        // removes it.
        hide();
    }

    @Override
    public void onSessionSeek(List<Section> sections, boolean shouldContinuePlaying, long milliSeconds)
    {

    }

    @Override
    public void onSessionPlayerReleased()
    {

    }

    private void show()
    {
        setVisibility(VISIBLE);
        // The view becomes visible at once, but alpha animates from its current value. After a
        // hide has set alpha to 0, the view stays transparent for 300 ms and then fades in over
        // 300 ms.
        animate().setStartDelay(300).setDuration(300).alpha(1);
    }


    private void hide()
    {
        // Only a visible view is touched. The pending fade is cancelled so it cannot raise alpha
        // after hiding, and alpha is reset to 0 for the next show.
        if (getVisibility() == VISIBLE) {
            animate().cancel();
            setVisibility(INVISIBLE);
            setAlpha(0f);
        }
    }
}

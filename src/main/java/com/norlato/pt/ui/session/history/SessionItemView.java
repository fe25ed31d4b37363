/*
 * Shows one session as a list row with a title, a details line and a background image. The
 * constructor inflates the row layout into the view itself, and create then calls onFinishInflate
 * by hand, because the framework runs that callback only for XML inflation, so the child views get
 * looked up. setSessionData then fills all three parts from a Session.
 */
package com.norlato.pt.ui.session.history;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norlato.api.domain.session.Session;
import com.norlato.pt.R;
import com.norlato.pt.ui.common.NorlaToImageView;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class SessionItemView extends FrameLayout {

    private TextView titleView;
    private TextView detailsView;
    private NorlaToImageView imageView;

    private DateFormat dateFormat;

    public SessionItemView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.v_user_sessions, this);
        // Medium-length date style in the default locale.
        dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imageView = findViewById(R.id.session_image);
        titleView = findViewById(R.id.session_title);
        detailsView = findViewById(R.id.session_details);
    }

    public void setSessionData(Session session) {
        bindTitle(session);
        bindDetails(session);
        loadImage(session);
    }

    private void loadImage(Session session) {
        if (imageView != null) {
            // Cancels any request still aimed at this view, so an image from an earlier bind
            // cannot land after rebinding.
            Picasso.get().cancelRequest(imageView);

            // The session's background colour, when present, replaces the default colour of the
            // placeholder.
            int mainColor = ContextCompat.getColor(getContext(), R.color.dark5);
            if (session.getBackgroundColor() != null) {
                mainColor = session.getBackgroundColor().getColorInt();
            }
            Drawable placeholder = new ColorDrawable(mainColor);

            String imageUrl = session.getImageUrl();
            if (imageUrl == null || imageUrl.trim().length() == 0) {
                imageUrl = session.getImageUrl();
            }
            // A whitespace-only URL becomes null, because Picasso rejects an empty path but
            // accepts null and then shows only the placeholder.
            if (imageUrl != null && imageUrl.trim().length() == 0) {
                imageUrl = null;
            }

            Picasso.get().load(imageUrl)
                   .placeholder(placeholder)
                   .centerCrop()
                   .fit()
                   .into(imageView);
        }
    }

    private void bindDetails(Session session) {
        if (detailsView != null) {
            if (!TextUtils.isEmpty(session.getId())) {
                // Uses the completion date when there is one and falls back to the creation date.
                String startDate = dateFormat.format(session.getCompleteDate() != null ? session.getCompleteDate() : session.getCreatedDate());
                String points = String.valueOf(session.getPoints());
                // Example: a duration of 150 gives 150 / 60f = 2.5, which floors to 2.
                String timeInMinutes = String.valueOf((int) Math.floor(session.getDuration() / 60f));
                String details = getResources().getString(R.string.profile_sessions_details_format, startDate, timeInMinutes,
                                                          points);
                detailsView.setText(details);
                detailsView.setVisibility(View.VISIBLE);
            }
            else {
                // INVISIBLE rather than GONE keeps the space, so a row without an id keeps its
                // height.
                detailsView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void bindTitle(Session session) {
        if (titleView != null) {
            if (!TextUtils.isEmpty(session.getId())) {
                titleView.setText(session.getName());
                titleView.setVisibility(View.VISIBLE);
            }
            else {
                titleView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public static SessionItemView create(Context context) {
        SessionItemView view = new SessionItemView(context);
        // A view built in code gets no onFinishInflate call, and without this call the child
        // fields stay null and every bind does nothing.
        view.onFinishInflate();
        return view;
    }
}

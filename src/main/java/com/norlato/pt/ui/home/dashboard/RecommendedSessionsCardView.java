/*
 * Shows one or two recommended sessions on a dashboard card. bindViews collects three SessionSlot
 * groups of views: two for the side-by-side layout and one for the single layout. setSessions
 * picks the mode from the list size, toggles the two containers and calls inflateLayout to fill
 * the matching slots. Taps go through onSessionTapped, which on finger-up logs analytics with the
 * card position and the session's list index, then opens that session's path with an animation
 * point and an analytics bundle. In single mode the whole card is the tap target; in double mode
 * each slot's container has its own listener.
 */
package com.norlato.pt.ui.home.dashboard;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.b.ImageUrls;
import com.norlato.api.domain.session.shell.RecommendationReason;
import com.norlato.api.domain.session.shell.SessionShell;
import com.norlato.pt.R;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.session.SessionBinders;
import com.norlato.pt.ui.session.SessionInfoView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The card that holds recommended sessions.
 */
public class RecommendedSessionsCardView extends DashboardCardView {

    /**
     * SINGLE uses the single-session layout and slot 2; DOUBLE uses the side-by-side layout and
     * slots 0 and 1.
     */
    private enum Mode {
        SINGLE, DOUBLE
    }

    /**
     * Indexed by layout position: 0 and 1 are the first and second double-layout slots, and 2 is
     * the single-layout slot. inflateLayout's offset depends on this order.
     */
    private final List<SessionSlot> slots = new ArrayList<>();
    /**
     * Caps how many sessions inflateLayout binds; given three sessions, only the first two are
     * shown.
     */
    private final int slotCount;
    private TextView title;
    /**
     * Null until setSessions accepts a non-empty list, and never null or empty after that.
     */
    private List<SessionShell> sessions;
    /**
     * Starts as DOUBLE, so SINGLE can only come from setSessions with exactly one session. That
     * guarantees sessions.get(0) in onTouch has an element to return.
     */
    private Mode mode = Mode.DOUBLE;
    /**
     * The card's suggestion position, given to setSessions; it is sent with analytics and put in
     * the navigation bundle.
     */
    private int position;

    public RecommendedSessionsCardView(Context context) {
        super(context);

        this.slotCount = 2; // Two possible recommendations.
    }

    @Override
    protected View createContentView(LayoutInflater layoutInflater, ViewGroup parent) {
        return layoutInflater.inflate(R.layout.f_home_recomended_card, parent, false);
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);

        slots.add(new SessionSlot((ImageView) view.findViewById(R.id.recommended_card_first_template),
                (SessionInfoView) view.findViewById(R.id.recommended_card_first_info),
                view.findViewById(R.id.recommended_card_first_template_container),
                (ImageView) view.findViewById(R.id.lock_image_first),
                view.findViewById(R.id.recommended_card_first_english_only),
                (TextView) view.findViewById(R.id.recommended_card_first_session_difficulty)));
        slots.add(new SessionSlot((ImageView) view.findViewById(R.id.recommended_card_second_template),
                (SessionInfoView) view.findViewById(R.id.recommended_card_second_info),
                view.findViewById(R.id.recommended_card_second_template_container),
                (ImageView) view.findViewById(R.id.lock_image_second),
                view.findViewById(R.id.recommended_card_second_english_only),
                (TextView) view.findViewById(R.id.recommended_card_second_session_difficulty)));
        // After two adds, inserting at index 2 puts the single slot last, which is where the
        // single-mode offset of 2 points.
        slots.add(2, new SessionSlot((ImageView) view.findViewById(R.id.recommended_card_single_template),
                (SessionInfoView) view.findViewById(R.id.recommended_card_single_info),
                view.findViewById(R.id.recommended_card_single_container),
                (ImageView) view.findViewById(R.id.lock_image_single),
                view.findViewById(R.id.recommended_card_single_english_only),
                (TextView) view.findViewById(R.id.recommended_card_single_session_difficulty)));

        this.title = view.findViewById(R.id.recommended_card_sessions_title);

        // The card listens for touches on its content view; setAddStatesFromChildren makes that
        // view's drawable state include its children's, so a pressed slot also shows the card as
        // pressed.
        view.setOnTouchListener(this);
        ((ViewGroup) view).setAddStatesFromChildren(true);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // In single mode any tap on the card opens the one session. In double mode the touch is
        // left to the base class, and sessions are opened through each slot container's own
        // listener.
        return this.mode == Mode.SINGLE ? onSessionTapped(motionEvent, sessions.get(0)) : super.onTouch(view, motionEvent);
    }

    private boolean onSessionTapped(MotionEvent event, SessionShell session) {
        // Only the finger-up event navigates, and the method returns false in every case, so the
        // touch is never consumed.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            RecommendationReason reason = session.getReason();
            // Base event properties
            new AnalyticsManager.ViewActionEvent("Home - Shell - Tapped")
                    // Recommendation type properties
                    .put("key", session.getReason().getKey())
                    .put("position", String.valueOf(this.position))
                    // Session properties
                    .put("template_id", session.getTemplateId())
                    .put("session_shell_id", session.getId())
                    .put("session_name", session.getName())
                    // Recommendation reason properties
                    .put("recommendation_reason_key", reason.getKey())
                    .put("recommendation_reason_id", reason.getId())
                    .put("recommendation_reason_name", reason.getName())
                    .put("recommendation_reason_shell_position", String.valueOf(sessions.indexOf(session)))
                    .send();

            // Raw coordinates give the tap position on screen, which the next screen uses as the
            // start of its opening animation.
            int[] animationPoint = new int[]{(int) event.getRawX(), (int) event.getRawY()};
            Bundle extras = new Bundle();
            extras.putIntArray("EXTRA_ANIMATION_POINT", animationPoint);

            // Add the analytics information to the bundle
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putInt("reason_position", this.position);
            // indexOf gives the session's place in the card's list, for example 1 for the
            // right-hand session in double mode.
            analyticsBundle.putInt("reason_shell_position", sessions.indexOf(session));
            extras.putBundle("analytics_bundle", analyticsBundle);

            // The path is the session-lists path plus the session id, joined with a slash.
            AppPathNavigator.openPathWithExtras(getContext(), String.format("%s/%s",
                    AppPaths.getSessionLists(), session.getId()), extras);
        }

        return false;
    }

    @Override
    public DashboardCardAdapter.DashboardCard getCardType() {
        return DashboardCardAdapter.DashboardCard.RECOMMENDED_SESSIONS_CARD;
    }

    /**
     * Set the sessions that this card is presenting.
     *
     * @param sessions The sessions. If this has a size > 1, then the two sessions will be shown
     *                 side-by-side. If it is 1, only that session will be displayed.
     * @param position The position of the suggestion that this card represents.
     */
    public void setSessions(List<SessionShell> sessions, int position) {
        // Does nothing when the new list is null, empty, or equal element by element to the
        // current one. In those cases position is not updated either, and the old content stays on
        // screen.
        if (!Objects.equals(this.sessions, sessions) && sessions != null && sessions.size() > 0) {
            this.sessions = sessions;
            this.position = position;
            // One session gives SINGLE; two or more give DOUBLE.
            this.mode = this.sessions.size() == 1 ? Mode.SINGLE : Mode.DOUBLE; // We want to display single layout if we only have one session
            if (this.mode == Mode.SINGLE) { // If in single mode, hide the double layout
                findViewById(R.id.recommended_card_double_container).setVisibility(GONE);
                findViewById(R.id.recommended_card_single_container).setVisibility(VISIBLE);
            } else {
                findViewById(R.id.recommended_card_double_container).setVisibility(VISIBLE);
                findViewById(R.id.recommended_card_single_container).setVisibility(GONE);
            }
            inflateLayout();
        }
    }

    private void inflateLayout() {
        if (sessions == null || sessions.size() == 0)
            return;

        // Set the title.
        this.title.setText(sessions.get(0).getReason().getName());

        // Maps a session index to a slot index. Single mode binds session 0 to slot 2; double mode
        // binds sessions 0 and 1 to slots 0 and 1.
        int offset = this.mode == Mode.SINGLE ? 2 : 0;

        // Now fill the children if they exist.
        for (int i = 0; i < Math.min(sessions.size(), slotCount); i++) {
            SessionShell session = sessions.get(i);
            if (i < slotCount) {
                final SessionSlot slot = slots.get(i + offset);
                if (slot == null)
                    continue;

                final ImageView template = slot.template;
                // Cancels any pending load into this image view, so an earlier request cannot
                // overwrite the new session's image.
                Picasso.get().cancelRequest(template);

                int color = ContextCompat.getColor(getContext(), R.color.light2);
                final ColorDrawable placeholder = new ColorDrawable(color);
                final View templateContainer = slot.templateContainer;

                slot.info.setSessionShell(session);
                SessionBinders.bindAudioVisibility(slot.englishOnly, session);
                SessionBinders.bindDifficulty(getContext(), slot.difficulty, session.getDifficulty());

                String imageUrl = session.getImageUrl();
                if (!TextUtils.isEmpty(imageUrl)) {
                    // Resize the image.
                    imageUrl = ImageUrls.resizeUrl(imageUrl, template.getMeasuredWidth(), template.getMeasuredHeight());

                    Picasso.get()
                            .load(imageUrl)
                            .placeholder(placeholder)
                            .fit()
                            .centerCrop()
                            .into(slot.template);
                } else {
                    // With no image URL, the plain colour is set as the background and no load is
                    // started.
                    template.setBackground(placeholder);
                }

                // The listener captures this session, so each slot's container opens its own
                // session.
                templateContainer.setOnTouchListener((v, event) -> onSessionTapped(event, session));
                // The lock shows unless the session is unlocked or free; INVISIBLE keeps the
                // lock's space in the layout so the slot does not shift.
                slot.lockImage.setVisibility((!(session.isUnlocked() || session.isFree())) ? VISIBLE : INVISIBLE);
            }
        }
    }

    public static RecommendedSessionsCardView create(Context context) {
        RecommendedSessionsCardView view = new RecommendedSessionsCardView(context);
        view.onFinishInflate();
        return view;
    }

    /**
     * Holds the views of one layout position, so inflateLayout can bind any slot in the same way.
     */
    private static class SessionSlot {
        private final ImageView template;
        private final SessionInfoView info;
        private final View templateContainer;
        private final ImageView lockImage;
        private final TextView difficulty;
        private final View englishOnly;

        public SessionSlot(ImageView template, SessionInfoView info, View templateContainer, ImageView lockImage, View englishOnly, TextView difficulty) {
            this.template = template;
            this.info = info;
            this.templateContainer = templateContainer;
            this.lockImage = lockImage;
            this.englishOnly = englishOnly;
            this.difficulty = difficulty;
        }
    }
}

/*
 * Shows the preview for a freestyle session: a description whose visible lines are fitted into the
 * collapsing header, a personalized or workout-details title, an English-only audio note and a
 * difficulty label. It keeps its own SessionDescriptor, set through setSession, alongside the
 * session the parent returns from getSession. The descriptor decides coaching mode and supplies
 * the session id and the description. setSession must be called before onViewCreated for the move
 * click handler and the description to be set up. In coaching mode, component taps are disabled
 * and trainer selection is turned off.
 */
package com.norlato.pt.ui.session.preview;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.session.SessionDescriptor;
import com.norlato.core.ui.ViewUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.session.ComponentPreviewActivity;
import com.norlato.pt.ui.session.SessionComponentsAdapter;
import com.norlato.pt.ui.session.SessionBinders;

public class FreestyleSessionPreviewFragment extends SessionPreviewFragment {

    /**
     * Held apart from the parent's session and null until setSession is called; the coaching and
     * id overrides then fall back to the parent.
     */
    private SessionDescriptor session2;
    private View descriptionContainer2;

    protected TextView titleView2;
    protected TextView descriptionView2;
    protected View englishOnlyText;
    protected TextView difficultyView;

    public void setSession(SessionDescriptor session) {
        this.session2 = session;
    }

    protected final SessionDescriptor getSession2() { return session2; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_freestyle_session_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.titleView2 = view.findViewById(R.id.session_preview_title);

        SessionComponentsAdapter adapter = new SessionComponentsAdapter();
        // Taps are disabled whenever coaching mode is on, whether that comes from the descriptor
        // or from the parent.
        adapter.setClickable(!isCoachingMode());
        // The move preview handler is attached only when a descriptor is set and coaching is off.
        // Analytics need the component, its move and the session, but the preview opens either
        // way.
        if (session2 != null && !session2.isCoachingEnabled()) {
            adapter.setOnItemClickListener(component -> {
                if (component != null && component.getMove() != null && getSession() != null) {
                    AnalyticsManager.EventBuilder event = new AnalyticsManager.ViewActionEvent("Session Preview - Move Preview - Tapped")
                            .put("session_id", getSession().getId())
                            .put("session_name", getSession().getName())
                            .put("move_id", component.getMove().getId())
                            .put("move_name", component.getMove().getName());
                    event.send();
                }
                ComponentPreviewActivity.startMe(getContext(), getSession(), component);
            });
        }

        ((RecyclerView) view.findViewById(R.id.session_preview_components_view)).setAdapter(adapter);

        descriptionContainer2 = view.findViewById(R.id.session_preview_description_container);
        descriptionView2 = view.findViewById(R.id.session_preview_description);
        if (session2 != null && descriptionView2 != null && descriptionContainer2 != null) {
            descriptionView2.setText(session2.getDescription());
            // Runs after layout because the view's measured height is needed; the fragment may be
            // gone by then, hence the attachment check.
            ViewUtils.runWhenLaidOut(descriptionView2, () -> {
                if (isAdded() && ! isDetached()) {
                    int totalHeight = getResources().getDimensionPixelOffset(R.dimen.header_section_maximum_collapsing_height);
                    int infoHeight = getResources().getDimensionPixelOffset(R.dimen.session_info_height);
                    // Fits the description into the header space left after the info row: with 600
                    // px total and 200 px of info, 400 px remain; a 500 px view is capped to 400,
                    // removing 40 px of padding leaves 360, and a 40 px line height allows 9
                    // lines. Integer division drops any partial line.
                    int descAvailableHeight = totalHeight - infoHeight;
                    int descRealHeight = Math.min(descriptionView2.getHeight(), descAvailableHeight);
                    int paddings = descriptionView2.getPaddingTop() + descriptionView2.getPaddingBottom()
                            + descriptionContainer2.getPaddingTop() + descriptionContainer2.getPaddingBottom();
                    int descHeightWithoutPaddings = descRealHeight - paddings;
                    int maxLines = descHeightWithoutPaddings / descriptionView2.getLineHeight();
                    descriptionView2.setMaxLines(maxLines);
                }
            });
        }

        this.englishOnlyText = view.findViewById(R.id.english_only_text);
        this.difficultyView = view.findViewById(R.id.session_difficulty);
    }

    @Override
    protected void resetTitle() {
        // Does nothing when the activity has no action bar; personalized sessions get their own
        // title, and every other session gets the workout details title.
        if(getNorlaToActivity().getSupportActionBar() != null) {
            if (getSession() != null && getSession().isPersonalized()) {
                getNorlaToActivity().getSupportActionBar().setTitle(getString(R.string.session_preview_personalized_session_title));
            } else {
                getNorlaToActivity().getSupportActionBar().setTitle(R.string.session_preview_workout_details_title);
            }
        }
    }

    @Override
    protected void updateSessionViews() {
        super.updateSessionViews();

        // The in-layout title mirrors the action bar title, but it is only set in portrait.
        if( isPortrait() && this.titleView2 != null) {
            if (getSession() != null && getSession().isPersonalized()) {
                this.titleView2.setText(R.string.session_preview_personalized_session_title);
            } else {
                this.titleView2.setText(R.string.session_preview_workout_details_title);
            }
        }

        // Audio visibility comes from the freestyle descriptor, which may be null, while
        // difficulty comes from the parent's session and is skipped when there is none.
        SessionBinders.bindAudioVisibility(this.englishOnlyText, this.session2);
        if (getSession() != null) {
            SessionBinders.bindDifficulty(getContext(), this.difficultyView, getSession().getDifficulty());
        }
    }

    @Override
    protected boolean needsTrainerSelection() {
        // Trainer selection is suppressed in coaching mode even when the parent would require it.
        return super.needsTrainerSelection() && !isCoachingMode();
    }

    @Override
    protected boolean isCoachingMode() {
        // && binds tighter than ||, so this is true when the descriptor has coaching enabled or
        // when the parent reports coaching mode.
        return getSession2() != null && getSession2().isCoachingEnabled() || super.isCoachingMode();
    }

    @Override
    protected String getSessionId() {
        // Prefers the descriptor's id and falls back to the parent's when no descriptor was set.
        return session2 != null ? session2.getId() : super.getSessionId();
    }
}

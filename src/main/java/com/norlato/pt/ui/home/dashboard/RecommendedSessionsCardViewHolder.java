package com.norlato.pt.ui.home.dashboard;

import com.norlato.api.domain.session.shell.SessionShell;

import java.util.List;

/**
 * A {@link DashboardCardViewHolder} that holds recommended sessions.
 */
public class RecommendedSessionsCardViewHolder extends DashboardCardViewHolder {

    /**
     * The actual view on the card.
     */
    private final RecommendedSessionsCardView view;

    public RecommendedSessionsCardViewHolder(RecommendedSessionsCardView view) {
        super(view);
        this.view = view;
    }

    /**
     * Bind the sessions.
     *
     * @param sessions The sessions. For double mode, the size of the list should be 2.
     */
    public void bindData(List<SessionShell> sessions, int position) {
        // Null lists and destroyed holders are skipped. setSessions also ignores empty or
        // unchanged lists.
        if (!isDestroyed() && sessions != null) {
            view.setSessions(sessions, position);
        }
    }
}

/*
 * Wraps a FreestyleSessionCardView and forwards one session to it.
 */
package com.norlato.pt.ui.home.dashboard;

import com.norlato.api.domain.session.Session;

public class FreestyleSessionCardViewHolder extends DashboardCardViewHolder {
    private final FreestyleSessionCardView view;

    public FreestyleSessionCardViewHolder(FreestyleSessionCardView view) {
        super(view);
        this.view = view;
    }

    public void bindData(Session session) {
        // A destroyed holder ignores the bind; a null session is passed through.
        if (!isDestroyed()) {
            view.bind(session);
        }
    }
}

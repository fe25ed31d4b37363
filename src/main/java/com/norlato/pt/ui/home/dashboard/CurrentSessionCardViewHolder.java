/*
 * Holder for the current session card; bindData hands the session to the view only while the
 * holder is not marked destroyed, and otherwise the call does nothing.
 */
package com.norlato.pt.ui.home.dashboard;

import android.support.annotation.NonNull;

import com.norlato.api.domain.session.Session;

public class CurrentSessionCardViewHolder extends DashboardCardViewHolder {

    @NonNull private final CurrentSessionCard view;

    public CurrentSessionCardViewHolder(@NonNull CurrentSessionCard itemView) {
        super(itemView);
        this.view = itemView;
    }

    public void bindData(Session session) {
        if (!isDestroyed()) {
            this.view.setSession(session);
        }
    }
}

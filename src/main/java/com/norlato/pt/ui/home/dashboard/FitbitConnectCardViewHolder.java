package com.norlato.pt.ui.home.dashboard;

import com.norlato.api.domain.auth.Service;

/**
 * A dashboard card ViewHolder for presenting the Fitbit connection as a card.
 */
public class FitbitConnectCardViewHolder extends DashboardCardViewHolder {

    private final FitbitConnectCardView view;

    /**
     * Instantiates a new Fitbit connect card view holder.
     *
     * @param view the view
     */
    public FitbitConnectCardViewHolder(FitbitConnectCardView view) {
        super(view);

        this.view = view;
    }

    /**
     * Bind the service to this view.
     *
     * @param service the service representing the Fitbit account.
     */
    public void bindService(Service service) {
        // Binding after destroy is dropped, so a late service result never reaches a released
        // view.
        if (!isDestroyed()) {
            view.setFitbitService(service);
        }
    }
}

/*
 * Adapts an analytics ViewActionEvent into a dialog CancelListener, so cancelling an
 * AlertDialogFragment sends that event. The caller builds the event, and it is sent again on every
 * cancel.
 */
package com.norlato.pt.ui.session.player;

import com.norlato.analytics.AnalyticsManager.ViewActionEvent;
import com.norlato.core.ui.AlertDialogFragment;

final class AnalyticsActionListener implements AlertDialogFragment.CancelListener {

    private final ViewActionEvent analyticsEvent;

    private AnalyticsActionListener(ViewActionEvent analyticsEvent) {
        this.analyticsEvent = analyticsEvent;
    }

    static AlertDialogFragment.CancelListener of(ViewActionEvent event) {
        return new AnalyticsActionListener(event);
    }

    @Override
    public void onCancelled() {
        analyticsEvent.send();
    }

}

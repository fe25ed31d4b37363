/*
 * Wraps a FreestyleEmptyCardView and forwards a list of session templates to it.
 */
package com.norlato.pt.ui.home.dashboard;

import com.norlato.api.domain.session.SessionTemplate;

import java.util.List;

/**
 * ViewHolder for the empty Freestyle card.
 */
public class FreestyleEmptyCardViewHolder extends DashboardCardViewHolder {
    private final FreestyleEmptyCardView view;

    public FreestyleEmptyCardViewHolder(FreestyleEmptyCardView view) {
        super(view);
        this.view = view;
    }

    public void bindData(List<SessionTemplate> sessionTemplates) {
        // Skips binding when the holder is destroyed or the list is null; an empty list still
        // reaches the view.
        if (!isDestroyed() && sessionTemplates != null) {
            view.bind(sessionTemplates);
        }
    }
}

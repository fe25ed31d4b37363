/*
 * Wraps a FreestylePromoCardView and forwards session templates plus a purchase offer to it.
 */
package com.norlato.pt.ui.home.dashboard;

import com.norlato.api.domain.purchase.PurchaseOffer;
import com.norlato.api.domain.session.SessionTemplate;

import java.util.List;

public class FreestylePromoCardViewHolder extends DashboardCardViewHolder {
    private final FreestylePromoCardView view;

    public FreestylePromoCardViewHolder(FreestylePromoCardView view) {
        super(view);
        this.view = view;
    }

    public void bindData(List<SessionTemplate> sessionTemplates, PurchaseOffer pack) {
        // Only the destroyed check guards this bind; unlike the empty card, null templates or a
        // null offer go straight to the view.
        if (!isDestroyed()) {
            view.bind(sessionTemplates, pack);
        }
    }
}

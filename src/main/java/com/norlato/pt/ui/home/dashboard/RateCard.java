/*
 * Dashboard card that sends the user to the store page. It inflates its own layout and wires a
 * rate button and a whole-card click to the store. A dismiss button stores false for the rate-card
 * flag and then removes the card.
 */
package com.norlato.pt.ui.home.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.core.ui.TextViewUtils;
import com.norlato.pt.R;
import com.norlato.state.UserSavedState;
import com.norlato.utils.SubscriptionUtils;

public class RateCard extends DashboardCardView {

    public RateCard(Context context) {
        super(context);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        // Returns the view unattached, because attachToRoot is false.
        return inflater.inflate(R.layout.f_norlato_loving, parent, false);
    }

    @Override
    protected void bindViews(View content) {
        super.bindViews(content);

        // This button opens the store without the tracking event that onClick sends.
        Button rateNow = content.findViewById(R.id.rate_now);
        rateNow.setOnClickListener(v -> SubscriptionUtils.openStorePage(getContext()));

        TextView title = content.findViewById(R.id.title);
        TextView description = content.findViewById(R.id.description);
        TextViewUtils.compensateFontScale(getContext(), title, description);

        Button dismiss = content.findViewById(R.id.dismiss);
        dismiss.setOnClickListener(v -> {
            new AnalyticsManager.ViewActionEvent("Home - Rate Dismiss - Tapped").send();
            // The flag is stored as false before the card is dismissed.
            UserSavedState.setDashboardCardRate(false);
            dismiss();
        });
    }

    @Override
    public void onClick(View v) {
        new AnalyticsManager.ViewActionEvent("Home - Rate - Tapped").send();
        SubscriptionUtils.openStorePage(getContext());
    }

    @Override
    public DashboardCardAdapter.DashboardCard getCardType() {
        return DashboardCardAdapter.DashboardCard.RATE_CARD;
    }

    /**
     * A card built with new is not inflated from XML, so the framework never calls
     * onFinishInflate; this factory calls it directly.
     */
    public static RateCard newInstance(Context context) {
        RateCard instance = new RateCard(context);
        instance.onFinishInflate();
        return instance;
    }
}

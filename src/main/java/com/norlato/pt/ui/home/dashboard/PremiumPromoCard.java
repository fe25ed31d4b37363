/*
 * Dashboard card that promotes the premium subscription. It inflates its own layout, loads a
 * background image with Picasso, and fades in its two buttons once that image work succeeds or
 * fails. Tapping get-premium opens the subscriptions path with the tap's screen point. Dismiss
 * clears the saved premium-card flag, so DashboardFragment stops adding this card.
 */
package com.norlato.pt.ui.home.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.pt.R;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.state.UserSavedState;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class PremiumPromoCard extends DashboardCardView {
    private Button getPremiumButton;
    private Button dismissButton;
    private ImageView backgroundView;

    public PremiumPromoCard(Context context) {
        super(context);
    }


    public static PremiumPromoCard create(Context context) {
        // A view built in code never receives onFinishInflate from an inflater, so create calls it
        // directly after construction.
        PremiumPromoCard card = new PremiumPromoCard(context);
        card.onFinishInflate();
        return card;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.f_premium_promo, parent, false);
    }

    @Override
    protected void bindViews(View rootView) {
        super.bindViews(rootView);
        getPremiumButton = rootView.findViewById(R.id.get_premium);
        // onTouch always returns false, so the button's normal press handling still runs after the
        // tap is recorded.
        getPremiumButton.setOnTouchListener(this);
        dismissButton = rootView.findViewById(R.id.dismiss);
        dismissButton.setOnClickListener(view -> {
            new AnalyticsManager.ViewActionEvent("Home - Premium Card Dismiss - Tapped").send();
            // Clearing the flag keeps loadPremiumCard in DashboardFragment from adding this card
            // again on later reloads.
            UserSavedState.setDashboardCardPremium(false);
            dismiss();
        });
        backgroundView = rootView.findViewById(R.id.premium_promo_background);

        // Prefetch the background image before showing it
        Picasso.get().load(R.drawable.premium_card_background).fetch(new Callback() {
            @Override
            public void onSuccess() {
                inflateLayout();
            }

            @Override
            public void onError(Exception e) {
                animateButtons();
            }
        });
    }

    private void inflateLayout() {
        // Loads the prefetched background into backgroundView, center-cropped to the view's size.
        // Success and error both reveal the buttons.
        Picasso.get()
                .load(R.drawable.premium_card_background)
                .centerCrop()
                .fit()
                .into(backgroundView, new Callback() {
                    @Override
                    public void onSuccess() {
                        animateButtons();
                    }

                    @Override
                    public void onError(Exception e) {
                        animateButtons();
                    }
                });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Only ACTION_UP counts as a tap. Raw coordinates are screen positions, passed on
            // under the animation-point extra.
            onCardTapped((int) event.getRawX(), (int) event.getRawY());
        }
        return false;
    }

    @Override
    public void onCardTapped(int x, int y) {
        new AnalyticsManager.ViewActionEvent("Home - Premium Card - Tapped").send();
        Bundle extras = new Bundle();
        extras.putIntArray("EXTRA_ANIMATION_POINT", new int[]{x, y});
        AppPathNavigator.openPathWithExtras(getContext(), AppPaths.getSubscriptions(), extras);
    }

    private void animateButtons() {
        // Both buttons fade in over the same duration, and dismiss starts one dashboard delay
        // later. For example, a duration of 300 and a delay of 100 start get-premium at 400 ms and
        // dismiss at 500 ms.
        int buttonAnimationDuration = getResources().getInteger(R.integer.animation_duration);
        int dashboardStartDelay = getResources().getInteger(R.integer.dashboard_cards_animation_start_delay);
        if (getPremiumButton != null) {
            getPremiumButton.setVisibility(View.VISIBLE);
            getPremiumButton.animate().alpha(1)
                    .setDuration(buttonAnimationDuration)
                    .setStartDelay(buttonAnimationDuration + dashboardStartDelay);
        }
        if (dismissButton != null) {
            dismissButton.setVisibility(View.VISIBLE);
            dismissButton.animate().alpha(1)
                    .setDuration(buttonAnimationDuration)
                    .setStartDelay(buttonAnimationDuration + dashboardStartDelay * 2);
        }
    }

    @Override
    public DashboardCardAdapter.DashboardCard getCardType() {
        return DashboardCardAdapter.DashboardCard.PREMIUM_CARD;
    }
}

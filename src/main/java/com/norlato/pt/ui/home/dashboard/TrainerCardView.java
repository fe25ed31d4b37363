/*
 * Prompts the user to choose a trainer from a dashboard card. bindViews wires the select button to
 * the card's onTouch and the dismiss button to dismiss, then loads the background image. When that
 * load succeeds or fails, inflateLayout shows the select button and fades both buttons to full
 * opacity. A finger-up on the select button runs onCardTapped, which logs analytics and starts
 * TrainerActivity with the tap point. dismiss logs analytics and records the dismissal in
 * UserSavedState before the base dismissal runs.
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
import com.norlato.pt.ui.onboarding.trainer.TrainerActivity;
import com.norlato.state.UserSavedState;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * A dashboard card that prompts the user to choose their trainer.
 */
public class TrainerCardView extends DashboardCardView {

    private Button selectButton;
    private Button dismissButton;

    public TrainerCardView(Context context) {
        super(context);
    }

    @Override
    protected View createContentView(LayoutInflater layoutInflater, ViewGroup parent) {
        return layoutInflater.inflate(R.layout.f_trainer_card, parent, false);
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        this.selectButton = view.findViewById(R.id.trainer_card_select_button);
        this.selectButton.setOnTouchListener(this);

        this.dismissButton = view.findViewById(R.id.dismiss);
        this.dismissButton.setOnClickListener(v -> dismiss());

        ImageView background = view.findViewById(R.id.trainer_card_background);
        // Both callbacks call inflateLayout, so the buttons are revealed once the image load ends,
        // whether it worked or not.
        Picasso.get().load(R.drawable.trainers_placeholder).centerCrop().fit().into(background, new Callback() {
            @Override
            public void onSuccess() {
                inflateLayout();
            }

            @Override
            public void onError(Exception e) {
                inflateLayout();
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Acts on the finger-up event using raw screen coordinates, and returns false for every
        // event so the button still handles the touch itself.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            onCardTapped((int) motionEvent.getRawX(), (int) motionEvent.getRawY());
        }

        // Let it continue
        return false;
    }

    @Override
    public void onCardTapped(int x, int y) {
        new AnalyticsManager.ViewActionEvent("Trainer Card - Select - Tapped").send();
        // The tap point travels in the extras under EXTRA_ANIMATION_POINT, the same key the other
        // dashboard cards use for their animation point.
        int[] animationPoint = new int[]{x, y};
        Bundle extras = new Bundle();
        extras.putIntArray("EXTRA_ANIMATION_POINT", animationPoint);
        TrainerActivity.startMe(getContext(), extras);
    }

    @Override
    protected void dismiss() {
        new AnalyticsManager.ViewActionEvent("Trainer Card - Dismiss - Tapped").send();

        // Set the card as dismissed
        UserSavedState.setTrainerCardDismissed(true);
        super.dismiss();
    }

    private void inflateLayout() {
        // The fade length comes from the animation_duration integer resource and is shared by both
        // buttons.
        int duration = getResources().getInteger(R.integer.animation_duration);
        if (this.selectButton != null) {
            this.selectButton.setVisibility(VISIBLE);
            this.selectButton.animate().alpha(1).setDuration(duration);
        }
        if (this.dismissButton != null) {
            this.dismissButton.animate().alpha(1).setDuration(duration);
        }
    }

    @Override
    public DashboardCardAdapter.DashboardCard getCardType() {
        return DashboardCardAdapter.DashboardCard.TRAINER_CARD;
    }

    public static TrainerCardView create(Context context) {
        TrainerCardView view = new TrainerCardView(context);
        view.onFinishInflate();
        return view;
    }
}

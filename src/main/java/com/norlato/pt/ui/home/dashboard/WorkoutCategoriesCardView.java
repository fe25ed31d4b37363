/*
 * Points the user to the workout categories from a dashboard card. bindViews calls inflateLayout,
 * which loads the tile image and wires the explore button to onTouch and the dismiss button to
 * dismiss. A finger-up on the explore button opens the rooms path with an animation point and then
 * dismisses the card. Either way, the overridden dismiss records the dismissal in UserSavedState.
 * onAttachedToWindow initialises a saved date each time the card is attached.
 */
package com.norlato.pt.ui.home.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norlato.pt.R;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.state.UserSavedState;
import com.squareup.picasso.Picasso;

/**
 * Card that points the user to the workout categories.
 */
public class WorkoutCategoriesCardView extends DashboardCardView {

    public WorkoutCategoriesCardView(Context context) {
        super(context);
    }

    @Override
    protected View createContentView(LayoutInflater layoutInflater, ViewGroup parent) {
        return layoutInflater.inflate(R.layout.v_workout_categories_card, parent, false);
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        inflateLayout();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Acts only on finger-up, and returns false for every event so the button's own touch
        // handling continues.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            int[] point = new int[]{(int) motionEvent.getRawX(), (int) motionEvent.getRawY()};
            Bundle bundle = new Bundle();
            bundle.putIntArray("EXTRA_ANIMATION_POINT", point);
            AppPathNavigator.openPathWithExtras(getContext(), AppPaths.getRooms(), bundle);

            // Opening the categories also counts as dismissing, so the saved dismissal flag gets
            // set on this path too.
            this.dismiss();
        }

        return false;
    }

    @Override
    public DashboardCardAdapter.DashboardCard getCardType() {
        return DashboardCardAdapter.DashboardCard.WORKOUT_CATEGORIES_CARD;
    }

    private void inflateLayout() {
        ImageView imageView = findViewById(R.id.workout_categories_image);
        Picasso.get()
                .load(R.drawable.ac_tile).centerCrop().fit().into(imageView);

        findViewById(R.id.workout_categories_explore_button).setOnTouchListener(this);
        findViewById(R.id.dismiss).setOnClickListener((v) -> dismiss());
    }

    @Override
    protected void dismiss() {
        // Save that we dismissed the card
        UserSavedState.setDashboardCardWorkoutCategories(true);
        // The flag is saved before the base dismissal runs.
        super.dismiss();
    }

    @Override
    protected void onAttachedToWindow() {
        // Runs on each attach, not just the first one, so the date is initialised every time the
        // card is shown.
        super.onAttachedToWindow();
        // Initialize the date since we know that we are showing this card.
        UserSavedState.initWorkoutCategoriesDate();
    }

    public static WorkoutCategoriesCardView create(Context context) {
        WorkoutCategoriesCardView view = new WorkoutCategoriesCardView(context);
        view.onFinishInflate();
        return view;
    }
}

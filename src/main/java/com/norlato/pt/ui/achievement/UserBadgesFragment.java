/*
 * Shows the current user's badges in a grid and keeps the grid in sync. reloadData fetches
 * achievements with a background task. It then switches among a loading indicator, the real
 * badges, and an overlay for empty or error states that sits over twenty blank placeholder badges.
 * While the fragment is started, updates of the achievement type trigger a reload. When it becomes
 * the visible page, taps on its own bottom-navigation item scroll the grid to the top. Tapping a
 * badge opens BadgeActivity with the tap's screen position.
 */
package com.norlato.pt.ui.achievement;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.norlato.api.domain.update.Update;
import com.norlato.api.domain.update.UpdateObjectType;
import com.norlato.api.domain.user.Achievement;
import com.norlato.api.domain.user.Badge;
import com.norlato.api.exception.NotFoundException;
import com.norlato.core.network.NetworkUtils;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.common.LoadingView;
import com.norlato.pt.ui.utils.RecyclerViewErrorTouchListener;
import com.norlato.state.UpdatesManager;
import com.norlato.tasks.user.GetAchievementsTask;
import com.norlato.tasks.TaskListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserBadgesFragment extends BaseFragment {

    private RecyclerView recyclerView;

    private LoadingView loadingView;

    private View emptyView;

    private TextView errorTitleView;

    private TextView errorDescriptionView;

    /**
     * Added to the grid only while placeholders are shown, and removed once real badges arrive.
     */
    private final RecyclerViewErrorTouchListener touchListener = new RecyclerViewErrorTouchListener();

    /**
     * Any non-empty batch of achievement updates refetches the whole list.
     */
    private final UpdatesManager.UpdateListener updateListener = new UpdatesManager.UpdateListener(UpdateObjectType.ACHIEVEMENT) {
        @Override
        public void onUpdates(List<Update> updates) {
            if (!updates.isEmpty()) {
                reloadData();
            }
        }
    };

    /**
     * recyclerView is null until onViewCreated has run.
     */
    private View.OnClickListener scrollToTopListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (recyclerView != null) {
                recyclerView.smoothScrollToPosition(0);
            }
        }
    };

    /**
     * Receives the tapped achievement with the raw screen coordinates of the finger release.
     */
    interface AchievementClickListener {

        void onAchievementClick(Achievement a, int x, int y);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_user_badges, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.grid_view);
        // The adapter keeps the activity as the context for starting BadgeActivity.
        recyclerView.setAdapter(new BadgesAdapter(getActivity()));
        loadingView = view.findViewById(R.id.user_sessions_loading);
        loadingView.setText(R.string.profile_badges_loading);
        emptyView = view.findViewById(R.id.error_view);
        errorTitleView = view.findViewById(R.id.error_view_title);
        errorDescriptionView = view.findViewById(R.id.error_view_description);
        // The first load starts as soon as the views exist, before onStart registers for updates.
        reloadData();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so reloads caused by updates happen only while the fragment is
        // started.
        UpdatesManager.getInstance().addListener(updateListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        UpdatesManager.getInstance().removeListener(updateListener);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Whenever the page becomes visible while attached to a NorlaToActivity,
        // scrollToTopListener is installed as the bottom navigation's same-screen click listener.
        boolean isSameTabClicked = isVisibleToUser && getNorlaToActivity() != null;
        if (isSameTabClicked) {
            getNorlaToActivity().getBottomNavigationView().setSameScreenNavItemClickListener(scrollToTopListener);
        }
    }

    @Override
    public void reloadData() {
        super.reloadData();
        // When offline, the task is never started, and the placeholders and no-network message
        // appear right away.
        if (!NetworkUtils.isConnected()) {
            showError();
            hideLoading();
        } else {
            getTasks().execute(new GetAchievementsTask(),
                      new TaskListener<GetAchievementsTask.AchievementsResult>() {

                          @Override
                          protected void onStart() {
                              super.onStart();
                              if (emptyView != null) {
                                  ViewAnimations.fadeOut(emptyView);
                              }
                              showLoading();

                          }

                          @Override
                          protected void onSuccess(GetAchievementsTask.AchievementsResult result) {
                              super.onSuccess(result);
                              // An empty list and a NotFoundException both lead to the empty-state
                              // overlay rather than the error texts.
                              if (result.achievements.size() > 0) {
                                  showBadges(result);
                              } else {
                                  showEmpty();
                              }
                              // Loading is hidden after the content has been chosen, on every
                              // outcome of the task.
                              hideLoading();
                          }

                          @Override
                          protected void onFailure(Exception ex) {
                              super.onFailure(ex);
                              if (ex instanceof NotFoundException) {
                                  showEmpty();
                              } else {
                                  showError();
                              }
                              hideLoading();
                          }
                      }
            );
        }

    }

    private void showLoading() {
        if (emptyView != null) {
            ViewAnimations.fadeOut(emptyView);
        }
        if (loadingView != null) {
            loadingView.show();
        }
    }

    private void hideLoading() {
        if (loadingView != null) {
            loadingView.hide();
        }
    }

    private void showBadges(GetAchievementsTask.AchievementsResult result) {
        if (recyclerView != null) {
            populateAdapter(result.achievements);
            // Real badges go back to normal touch handling, so the error touch listener is
            // removed. Removing it when it was never added has no effect.
            recyclerView.removeOnItemTouchListener(touchListener);
            // light1 marks real content, while placeholders use light2.
            recyclerView.setBackgroundResource(R.color.light1);
        }
    }

    private void showPlaceholders() {
        if (recyclerView != null) {
            populateAdapter(createPlaceholderList());
            recyclerView.addOnItemTouchListener(touchListener);
            recyclerView.setBackgroundResource(R.color.light2);
        }
    }

    /**
     * Twenty entries, each holding a new Badge, so BadgeView.setBadge receives a non-null badge
     * and draws it with whatever fields it has.
     */
    private List<Achievement> createPlaceholderList() {
        List<Achievement> list = new ArrayList<>(20);
        for (int i = 0; i < 20; i++) {
            Achievement achievement = new Achievement();
            achievement.setAchievement(new Badge());
            list.add(achievement);
        }
        return list;
    }

    private void showError() {
        showPlaceholders();
        if (emptyView != null) {
            ViewAnimations.fadeIn(emptyView);
            // The connection is checked again here, so a task failure while offline also gets the
            // no-network text. For example, being offline at reloadData gives
            // error_view_title_no_network, while a server failure when online gives the
            // unexpected-error pair.
            if (!NetworkUtils.isConnected()) {
                setErrorTitle(R.string.error_view_title_no_network);
                setErrorDescription(R.string.profile_badges_error_view_description_no_network);
            } else {
                setErrorTitle(R.string.error_view_title_unexpected);
                setErrorDescription(R.string.error_view_description_unexpected);
            }
        }
    }

    private void showEmpty() {
        // Uses the same placeholder backdrop as showError, with the empty-state texts.
        showPlaceholders();
        if (emptyView != null) {
            ViewAnimations.fadeIn(emptyView);
            setErrorTitle(R.string.profile_badges_empty_title);
            setErrorDescription(R.string.profile_badges_empty_description);
        }
    }

    private void setErrorTitle(int resId) {
        if (errorTitleView != null) {
            errorTitleView.setText(resId);
        }
    }

    private void setErrorDescription(int resId) {
        if (errorDescriptionView != null) {
            errorDescriptionView.setText(resId);
        }
    }

    private void populateAdapter(List<Achievement> achievements) {
        if(achievements != null){
            // recyclerView must be set; both callers check it first.
            BadgesAdapter adapter = (BadgesAdapter) recyclerView.getAdapter();
            if(adapter != null){
                adapter.setItems(achievements);
                // The slide-in from the bottom replays on each repopulation, including switches
                // between placeholders and real badges.
                Animation animation = AnimationUtils.makeInChildBottomAnimation(getActivity());
                animation.setInterpolator(new DecelerateInterpolator());
                recyclerView.startAnimation(animation);
            }
        }
    }

    private static class BadgesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements AchievementClickListener {

        private final List<Achievement> items = new ArrayList<Achievement>();

        private final Context context;

        public BadgesAdapter(Context ctx) {
            context = ctx;
        }

        /**
         * The incoming collection is copied, so later changes to the caller's list do not alter
         * the adapter's items; the whole grid is then redrawn.
         */
        public void setItems(Collection<Achievement> activityList) {
            items.clear();
            items.addAll(new ArrayList(activityList));
            notifyDataSetChanged();
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create is used instead of the constructor so that the child views are bound.
            UserBadgeView view = UserBadgeView.create(parent.getContext());
            // Each item takes the full width of its cell, with its height taken from the content.
            view.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT));
            return new BadgeViewHolder(view);
        }

        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            if (viewHolder != null) {
                // Holders are recycled, so the achievement and listener are rebound on every bind.
                Achievement a = items.get(position);
                ((BadgeViewHolder) viewHolder).setBadge(a, this);
            }
        }

        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onAchievementClick(Achievement a, int x, int y) {
            // x and y become BadgeActivity's animation origin.
            BadgeActivity.startMe(context, a, x, y);
        }

        private static class BadgeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private Achievement achievement;

            private AchievementClickListener listener;

            private final BadgeView itemView;

            public BadgeViewHolder(View itemView) {
                super(itemView);
                this.itemView = (BadgeView) itemView;
                itemView.setOnClickListener(this);
                // The tap position is read on finger release because a click listener gets no
                // coordinates. Returning false lets the normal click still go through.
                itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
                            // Raw coordinates are relative to the screen, not to this item. For
                            // example, releasing at (300, 900) on screen launches BadgeActivity
                            // with 300 and 900 wherever the grid is scrolled.
                            listener.onAchievementClick(achievement, (int) event.getRawX(), (int) event.getRawY());
                        }
                        return false;
                    }
                });
            }

            /**
             * Called from onBindViewHolder. Until the first call, the touch handler sees a null
             * listener and does nothing.
             */
            void setBadge(Achievement a, AchievementClickListener listener) {
                this.achievement = a;
                itemView.setBadge(a.getAchievement());
                this.listener = listener;
            }

            @Override
            public void onClick(View view) {

            }
        }
    }
}

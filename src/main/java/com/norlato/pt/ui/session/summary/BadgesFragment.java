/*
 * Shows a vertical list of achievements that were handed in through the builder, one BadgeView row
 * per achievement, built by SessionReportBadgeView. The builder writes the list straight into the
 * fragment, and onViewCreated copies it into a private adapter. When a finger lifts from a row,
 * the adapter's touch listener reports that achievement with the raw screen coordinates of the
 * touch, and the fragment opens BadgeActivity with them. A null list gives an empty list on
 * screen.
 */
package com.norlato.pt.ui.session.summary;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norlato.api.domain.user.Achievement;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.achievement.BadgeActivity;
import com.norlato.pt.ui.achievement.BadgeView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BadgesFragment extends BaseFragment {


    /**
     * Set only by the builder before the fragment is shown, and read once in onViewCreated; it may
     * be null.
     */
    private List<Achievement> achievements;

    public BadgesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_session_report_badges, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final BadgesAdapter adapter = new BadgesAdapter();
        // addAll copies the elements at this moment, so later changes to the builder's list are
        // not shown unless setAchievements is called again.
        adapter.setAchievements(achievements);
        adapter.setOnItemClickListener(new BadgesAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Achievement achievement, int x, int y) {
                // The x and y values are raw screen coordinates taken from the ACTION_UP event,
                // not coordinates within the row.
                BadgeActivity.startMe(getActivity(), achievement, x, y);
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.session_report_badges_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

    }

    private static class BadgesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        /**
         * The adapter keeps its own copy; the touch listener reads from this same list by adapter
         * position.
         */
        private final List<Achievement> achievements = new ArrayList<>();
        private OnItemClickListener listener;

        public BadgesAdapter(){

        }

        public void setOnItemClickListener(OnItemClickListener listener){
            this.listener = listener;
        }

        /**
         * Replaces the whole content; a null collection just leaves the list empty, and the
         * RecyclerView is redrawn in full.
         */
        public void setAchievements(Collection<Achievement> achievements){
            this.achievements.clear();
            if (achievements != null){
                this.achievements.addAll(achievements);
            }
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BadgeView badgeView = SessionReportBadgeView.create(parent.getContext());
            badgeView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new BadgeViewHolder(badgeView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Achievement achievement = achievements.get(position);

            // onCreateViewHolder only ever returns a BadgeViewHolder, so the cast holds for every
            // position.
            BadgeViewHolder badgeHolder = (BadgeViewHolder) holder;
            badgeHolder.setBadge(achievement);
        }

        @Override
        public int getItemCount() {
            return achievements.size();
        }

        /**
         * Not static, so it can reach the adapter's listener and achievements list.
         */
        private class BadgeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

            private final BadgeView itemView;

            public BadgeViewHolder(View itemView) {
                super(itemView);

                this.itemView = (BadgeView) itemView;
                itemView.setOnClickListener(this);
                // Returning false lets the event go on to the view's normal handling, so the click
                // listener still runs after the touch has been reported.
                itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()){
                            case MotionEvent.ACTION_UP:
                                if (listener != null){
                                    final Achievement achievement = achievements.get(getAdapterPosition());
                                    listener.onItemClick(achievement, (int) event.getRawX(), (int) event.getRawY());
                                }
                                break;
                        }
                        return false;
                    }
                });
            }

            /**
             * Setting this listener makes the row clickable; the click does nothing itself,
             * because the touch listener already reports the lift.
             */
            @Override
            public void onClick(View v) {

            }

            /**
             * The view receives the object inside the Achievement, not the Achievement itself.
             */
            void setBadge(Achievement badge){
                itemView.setBadge(badge.getAchievement());
            }
        }

        public interface OnItemClickListener{
            void onItemClick(Achievement achievement, int x, int y);
        }
    }


    //region Builder

    public static class BadgesFragmentBuilder{

        private List<Achievement> achievements;

        public BadgesFragmentBuilder setAchievements(List<Achievement> achievements) {
            this.achievements = achievements;
            return this;
        }

        /**
         * The list is put on the field, not into an arguments Bundle.
         */
        public BadgesFragment build(){
            final BadgesFragment f = new BadgesFragment();
            f.achievements = achievements;
            return f;
        }
    }

    //endregion
}

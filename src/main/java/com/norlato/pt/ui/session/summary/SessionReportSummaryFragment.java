/*
 * Shows a two-row summary of the session given through the builder: a rating row first, then a
 * stats row. The adapter holds the same Session object as the fragment, so changes written to it
 * by the rating listener or the update listener show at the next bind. onViewCreated builds the
 * adapter and registers for session updates; onViewStateRestored, which runs after it, adds the
 * rating listener; onDestroyView unregisters. A session update with a matching id copies its stats
 * into the held session and rebinds both rows.
 */
package com.norlato.pt.ui.session.summary;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.update.SessionUpdate;
import com.norlato.api.domain.update.Update;
import com.norlato.api.domain.update.UpdateObjectType;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.state.UpdatesManager;

import java.util.List;

public class SessionReportSummaryFragment extends BaseFragment {

    /**
     * Shared with the adapter as the same instance, and changed in place by the rating listener
     * and the update listener.
     */
    private Session session;

    private SessionReportSummaryAdapter adapter;

    public SessionReportSummaryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_session_summary_report, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initRecyclerView(view);
        // Registered here and removed in onDestroyView, so updates arrive only while the view
        // exists.
        UpdatesManager.getInstance().addListener(sessionListener);
    }

    protected void initRecyclerView(View view) {
        // The adapter gets the same Session reference, not a copy.
        adapter = new SessionReportSummaryAdapter(session);

        RecyclerView recyclerView = view.findViewById(R.id.session_summary_report_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // This must happen before the RecyclerView creates the rating row, because
        // onCreateViewHolder reads the listener only at that point.
        adapter.setRatingListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // A session can't be rated below one star
                if (rating < 1f) {
                    // A value below one, for example 0, becomes 1 and is written back to the bar.
                    rating = 1f;
                    ratingBar.setRating(rating);
                }
                // The clamp above still applies with no session, but nothing is logged or stored.
                if (SessionReportSummaryFragment.this.session == null) {
                    return;
                }
                // The choice is sent as a truncated int: a rating of 3.5 is sent as "3".
                new AnalyticsManager.ViewActionEvent("Post Session - Rating - Selected")
                        .put("session_id", SessionReportSummaryFragment.this.session.getId())
                        .put("session_name", SessionReportSummaryFragment.this.session.getName())
                        .put("choice", String.valueOf((int) rating))
                        .send();
                // Writes to the shared Session, so the rating row shows this value when it is
                // bound again.
                SessionReportSummaryFragment.this.session.setRating((int) rating);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        UpdatesManager.getInstance().removeListener(sessionListener);
    }



    /**
     * Row positions map one to one onto SessionReportSummaryViewType ordinals, so the row count
     * and order come from that enum.
     */
    private static class SessionReportSummaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Session session;
        private RatingBar.OnRatingBarChangeListener ratingListener;

        SessionReportSummaryAdapter(Session session) {
            this.session = session;
        }

        /**
         * Private, but the outer fragment's update listener can call it because this is a nested
         * class.
         */
        private void setSession(Session session) {
            this.session = session;
        }

        void setRatingListener(RatingBar.OnRatingBarChangeListener listener) {
            ratingListener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            // getItemViewType returns the position, so view type 0 is RATING and view type 1 is
            // STATS.
            SessionReportSummaryViewType type = SessionReportSummaryViewType.values()[viewType];
            switch (type) {
                case STATS:
                    SessionReportStatsView statsView = SessionReportStatsView.create(parent.getContext());
                    statsView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    viewHolder = new SessionSummaryStatsViewHolder(statsView);
                    break;

                case RATING:
                    SessionReportRatingView ratingView = SessionReportRatingView.create(parent.getContext());
                    // The listener is captured at creation time; setting a new one on the adapter
                    // later does not reach a row that already exists.
                    ratingView.setOnRatingChangeListener(ratingListener);
                    ratingView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    viewHolder = new SessionSummaryRatingViewHolder(ratingView);
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            SessionReportSummaryViewType type = SessionReportSummaryViewType.values()[getItemViewType(position)];

            switch (type) {
                case STATS:
                    SessionSummaryStatsViewHolder statsHolder = (SessionSummaryStatsViewHolder) holder;
                    statsHolder.setSession(session);
                    break;

                case RATING:
                    SessionSummaryRatingViewHolder ratingHolder = (SessionSummaryRatingViewHolder) holder;
                    ratingHolder.setSession(session);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // One row per enum value, so two rows.
            return SessionReportSummaryViewType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @SuppressWarnings("UnnecessaryEnumModifier")
        private enum SessionReportSummaryViewType {
            /**
             * Declaration order is display order: the rating row comes first.
             */
            RATING, STATS
        }


        private static class SessionSummaryRatingViewHolder extends RecyclerView.ViewHolder {

            private SessionReportRatingView view;

            SessionSummaryRatingViewHolder(SessionReportRatingView itemView) {
                super(itemView);
                view = itemView;
            }

            public void setSession(Session session) {
                if (session != null) {
                    // A null rating is shown as 0 stars.
                    final int rating = session.getRating() != null ? session.getRating() : 0;
                    view.setRating(rating);
                }
            }
        }


        private static class SessionSummaryStatsViewHolder extends RecyclerView.ViewHolder {

            private SessionReportStatsView view;

            SessionSummaryStatsViewHolder(SessionReportStatsView itemView) {
                super(itemView);
                view = itemView;
            }

            public void setSession(Session session) {
                view.setSession(session);
            }
        }
    }

    /**
     * Reads the outer session and adapter fields, so it works only after initRecyclerView has run;
     * the adapter null check covers updates that arrive before that.
     */
    private final UpdatesManager.UpdateListener sessionListener = new UpdatesManager.UpdateListener(UpdateObjectType.SESSION) {
        @Override
        public void onUpdates(List<Update> updates) {
            if (updates != null && !updates.isEmpty()) {
                for (Update update : updates) {
                    SessionUpdate sessionUpdate = (SessionUpdate) update;
                    Session updatedSession = sessionUpdate.getObject();
                    // Matches by session id, and only the stats are copied; the rating and the
                    // other fields of the held session stay as they are.
                    if (session != null && updatedSession != null && updatedSession.getId().equals(session.getId())) {
                        session.setStats(updatedSession.getStats());
                        if (adapter != null) {
                            adapter.setSession(session);
                            // Rebinds both rows, and the stats view builds a new stats adapter.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    };


    //region Builder

    public static class SessionReportSummaryFragmentBuilder {

        private Session session;

        public SessionReportSummaryFragmentBuilder setSession(Session session) {
            this.session = session;
            return this;
        }

        /**
         * The session goes straight onto the field; no arguments Bundle is used.
         */
        public SessionReportSummaryFragment build() {
            final SessionReportSummaryFragment f = new SessionReportSummaryFragment();
            f.session = session;
            return f;
        }
    }

    //endregion

}

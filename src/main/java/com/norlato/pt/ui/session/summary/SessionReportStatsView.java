/*
 * A frame holding a RecyclerView that shows the session's stats strings through
 * SessionReportSummaryStatsAdapter. create calls onFinishInflate by hand to look up the
 * RecyclerView, because the view is built in code.
 */
package com.norlato.pt.ui.session.summary;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.norlato.api.domain.session.Session;
import com.norlato.pt.R;

public class SessionReportStatsView extends FrameLayout {

    private RecyclerView statsView;

    public SessionReportStatsView(Context context) {
        super(context);
        inflateLayout();
    }

    private void inflateLayout() {
        inflate(getContext(), R.layout.v_session_report_summary_stats, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        statsView = findViewById(R.id.session_report_summary_stats);
    }

    public void setSession(Session session) {
        // With a null session, null stats or an empty stats list, the current adapter stays in
        // place, or there is none.
        if (session != null && session.getStats() != null && session.getStats().size() > 0) {
            // Each call makes a new adapter and replaces the old one, so every call rebuilds the
            // rows.
            SessionReportSummaryStatsAdapter summaryStatsAdapter = new SessionReportSummaryStatsAdapter();
            summaryStatsAdapter.setStats(session.getStats());
            statsView.setAdapter(summaryStatsAdapter);
        }
    }

    public static SessionReportStatsView create(Context context) {
        SessionReportStatsView view = new SessionReportStatsView(context);
        view.onFinishInflate();
        return view;
    }
}

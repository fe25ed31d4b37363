/*
 * Shows a list of stat strings, dropping empty entries when the list is set. Each string is
 * trimmed and split on single spaces: the first word goes in the value view, and the other words,
 * with the first letter capitalized, form the name. A one-word stat is put in the name view, and
 * the value view is left unset. For example, "12 push ups" shows value "12" and name "Push ups ".
 */
package com.norlato.pt.ui.session.summary;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlato.core.collections.ListFilters;
import com.norlato.pt.R;

import java.util.ArrayList;
import java.util.List;

public class SessionReportSummaryStatsAdapter extends RecyclerView.Adapter<SessionReportSummaryStatsAdapter.StatsViewHolder> {

    /**
     * Replaced by a filtered list in setStats instead of being changed in place.
     */
    private List<String> stats = new ArrayList<>();

    @Override
    public StatsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so layout attributes on the root of the row layout are not
        // applied.
        final View view = View.inflate(parent.getContext(), R.layout.v_report_stat, null);
        return new StatsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StatsViewHolder holder, int position) {
        final String statString = stats.get(position);

        final TextView statNameTextView = holder.statView.findViewById(R.id.session_report_summary_stat_name);
        final TextView statValueTextView = holder.statView.findViewById(R.id.session_report_summary_stat_value);


        // The first word is the value, the remaining words form the capitalized name
        String stat = statString.trim();
        // The split takes a regular expression; a single space matches each space on its own, so
        // "12 push ups" gives ["12", "push", "ups"].
        String[] splittedStats = stat.split(SESSION_REPORT_SPLIT_CHARACTER);
        int totalStats = splittedStats.length;

        if (totalStats > 1) {
            statValueTextView.setText(splittedStats[STAT_VALUE_INDEX]);

            // The second word gets an uppercase first letter ("push" becomes "Push"), and every
            // word keeps a trailing space.
            final StringBuilder statNameStringBuilder = new StringBuilder(
                    splittedStats[1].substring(STAT_VALUE_INDEX, 1).toUpperCase()
                            + splittedStats[1].substring(1)
                            + SESSION_REPORT_SPLIT_CHARACTER

            );
            // Words from the third on are appended unchanged, so the name ends in a space.
            for (int i = 2; i < totalStats; i++) {
                statNameStringBuilder.append(splittedStats[i])
                        .append(SESSION_REPORT_SPLIT_CHARACTER);
            }
            statNameTextView.setText(statNameStringBuilder.toString());
        } else {
            // A one-word stat such as "Warmup" is shown as the name, and the value view is not set
            // in this branch.
            statNameTextView.setText(splittedStats[STAT_VALUE_INDEX]);
        }
    }


    void setStats(List<String> stats) {
        // TextUtils.isEmpty is true for both null and "", so both kinds of entry are dropped
        // before display.
        this.stats = ListFilters.filter(stats, s -> !TextUtils.isEmpty(s));
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return stats.size();
    }

    class StatsViewHolder extends RecyclerView.ViewHolder {

        View statView;

        StatsViewHolder(View statView) {
            super(statView);
            this.statView = statView;
        }
    }

    /**
     * Used both as the split pattern and as the separator when the name is rebuilt.
     */
    public static final String SESSION_REPORT_SPLIT_CHARACTER = " ";
    /**
     * Index of the value word, also used as the start index of the first-letter substring.
     */
    private static final int STAT_VALUE_INDEX = 0;
}

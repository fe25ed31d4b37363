package com.norlato.pt.ui.home.dashboard;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;

/**
 * Item animator that always reuses the existing view holder for item updates.
 */
class DashboardItemAnimator extends DefaultItemAnimator {
    final DashboardFragment fragment;

    DashboardItemAnimator(DashboardFragment fragment)
    {
        super();
        this.fragment = fragment;
    }

    /**
     * Returning true makes change animations run on the same holder instead of swapping in a
     * second one.
     */
    @Override
    public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewholder)
    {
        return true;
    }
}

/*
 * Lays out the dashboard list vertically as a LinearLayoutManager does, then resets the scroll to
 * the first item.
 */
package com.norlato.pt.ui.home.dashboard;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Layout manager that scrolls back to the top after every layout pass.
 */
class DashboardLayoutManager extends LinearLayoutManager {
    final DashboardFragment fragment;

    DashboardLayoutManager(DashboardFragment fragment, Context context)
    {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        super.onLayoutChildren(recycler, state);
        // Runs after the parent's layout, so any scroll offset the user had is dropped on each
        // relayout.
        scrollToPosition(0);
    }
}

/*
 * Base holder for every dashboard card, carrying a destroyed flag: onDestroy sets it, onCreate
 * clears it, and some subclasses check isDestroyed before touching their views.
 */
package com.norlato.pt.ui.home.dashboard;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

public class DashboardCardViewHolder extends RecyclerView.ViewHolder {

    private boolean isDestroyed;

    public DashboardCardViewHolder(@NonNull DashboardCardView itemView) {
        super(itemView);
    }

    void onCreate() {
        this.isDestroyed = false;
    }

    void onDestroy() {
        this.isDestroyed = true;
    }

    boolean isDestroyed() {
        return this.isDestroyed;
    }
}

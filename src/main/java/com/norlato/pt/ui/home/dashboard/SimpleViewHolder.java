package com.norlato.pt.ui.home.dashboard;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Simple view holder for cards with no data. There should be no data bound to these cards, so this
 * can be used to represent ViewHolders for such views.
 */
public class SimpleViewHolder extends RecyclerView.ViewHolder {
    /**
     * Only hands the view to RecyclerView.ViewHolder; nothing is bound, so no fields are kept.
     */
    public SimpleViewHolder(View itemView) {
        super(itemView);
    }
}

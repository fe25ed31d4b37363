/*
 * Adapts the session grid for favorites: tiles start at position 0 with no full-width first tile,
 * and one extra full-width row may follow them. That row's presence is cached in itemCount
 * whenever the list or pass changes, and removeSessionTemplate drops a single session in place.
 */
package com.norlato.pt.ui.session.freestyle;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.norlato.api.domain.purchase.ProgramPurchase;
import com.norlato.api.domain.session.SessionDescriptor;

import java.util.Collection;

public class FavoriteSessionsAdapter extends FreestyleSessionsAdapter {

    private int itemCount;

    FavoriteSessionsAdapter(int spanCount) {
        super(spanCount);
    }

    @Override
    public void setItems(Collection<SessionDescriptor> sessions, ProgramPurchase timepass) {
        // Counted first because super.setItems notifies the view, which then reads getItemCount.
        updateItemCount(sessions, timepass);
        super.setItems(sessions, timepass);
    }

    private void updateItemCount(Collection<SessionDescriptor> sessions, ProgramPurchase timepass) {
        itemCount = sessions.size();
        // The trailing row appears when the list is empty or no pass is current; for example, 3
        // favorites without a current pass give 4 rows.
        if (itemCount == 0 || timepass == null || !timepass.isCurrent()) {
            itemCount++;
        }
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        if (isInstructionalContent(position)) {
            type = TYPE_FULL_SPAN;
        } else {
            // There is no header offset here: with spanCount 2, positions 0, 1 and 2 map to left,
            // right and left.
            type = position % spanCount == 0 ? TYPE_LEFT_SPAN : (position % spanCount == spanCount - 1 ? TYPE_RIGHT_SPAN : TYPE_DEFAULT_SPAN);
        }
        return type;
    }

    private boolean isInstructionalContent(int position) {
        // The trailing row sits at index items.size(); that index exists only when itemCount
        // exceeds the list size.
        return position == items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FULL_SPAN) {
            return new FavoritesInstructionalContentViewHolder(parent, items.isEmpty());
        }
        return super.onCreateViewHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The trailing row has no session, and super would index past the end of the list.
        if (!isInstructionalContent(position)) {
            super.onBindViewHolder(holder, position);
        }
    }


    void removeSessionTemplate(String templateId) {
        int index = 0;
        // Linear search by id; an unknown id leaves index equal to the size, so nothing changes.
        while (index < items.size() && !items.get(index).getId().equals(templateId)) {
            index++;
        }
        if (items.size() > index) {
            int oldItemCount = itemCount;
            items.remove(index);
            updateItemCount(items, timePass);
            notifyItemRemoved(index);
            // Removing the last favorite under a current pass brings in the trailing row.
            if (itemCount == oldItemCount) {
                notifyItemInserted(items.size());
            }
        }
    }
}

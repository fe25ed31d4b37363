/*
 * Feeds a grid of session tiles from a list that setItems replaces wholesale, passing the shared
 * time pass to every bound tile. View types tag each tile's column so the span lookup and item
 * decoration can size and pad it.
 */
package com.norlato.pt.ui.session.freestyle;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.norlato.api.domain.purchase.ProgramPurchase;
import com.norlato.api.domain.session.SessionDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FreestyleSessionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These values are shared with the decoration and span lookup to mean a full-width, inner,
     * leftmost or rightmost tile.
     */
    static final int TYPE_FULL_SPAN = 0;
    static final int TYPE_DEFAULT_SPAN = 1;
    static final int TYPE_LEFT_SPAN = 2;
    static final int TYPE_RIGHT_SPAN = 3;
    protected final List<SessionDescriptor> items = new ArrayList<>();

    protected final int spanCount;
    protected ProgramPurchase timePass;

    FreestyleSessionsAdapter(int spanCount) {
        this.spanCount = spanCount;
    }

    public void setItems(Collection<SessionDescriptor> templates, ProgramPurchase timePass) {
        this.timePass = timePass;
        items.clear();
        items.addAll(templates);
        notifyDataSetChanged();
    }

    public List<SessionDescriptor> getItems() {
        // Returns the live list, so callers that change it change the adapter's data.
        return items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Every view type gets a session tile; subclasses add other holders.
        return new FreestyleSessionViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder != null) {
            SessionDescriptor item = items.get(position);
            ((FreestyleSessionViewHolder) holder).setData(item, timePass);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int type;

        if (position == 0) {
            type = TYPE_FULL_SPAN;
        } else {
            // Position 0 spans the row, so later positions shift by one: with spanCount 2,
            // positions 1, 2 and 3 are left, right and left.
            position--;

            type = position % spanCount == 0 ? TYPE_LEFT_SPAN : (position % spanCount == spanCount - 1 ? TYPE_RIGHT_SPAN : TYPE_DEFAULT_SPAN);
        }

        return type;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

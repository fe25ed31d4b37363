/*
 * Adds a description row at position 0 to the component adapter, which moves every component down
 * by one. The item count, view type, binding and click mapping each allow for that extra row.
 * setComponents sends its change notifications starting at position 1, through
 * getStartComponentsPosition.
 */
package com.norlato.pt.ui.session;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.norlato.pt.ui.home.dashboard.SimpleViewHolder;

public class SessionPreviewComponentsAdapter extends SessionComponentsAdapter
{
    protected static final int DESCRIPTION_POSITION = 0;
    protected static final int TYPE_DESCRIPTION = 100;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        switch (viewType)
        {
            case TYPE_DESCRIPTION:
                // The description row is created here but never bound, because onBindViewHolder
                // skips it.
                return new SimpleViewHolder(DescriptionView.create(parent.getContext()));
            default:
                return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        int itemViewType = getItemViewType(position);
        if (itemViewType != TYPE_DESCRIPTION)
        {
            // Removes the description row's offset; for example, adapter position 3 binds the
            // component at list index 2.
            super.onBindViewHolder(holder, position - 1);
        }
    }

    @Override
    public int getItemCount()
    {
        return 1 + super.getItemCount();
    }

    @Override
    public int getItemViewType(int position)
    {
        if (position == DESCRIPTION_POSITION)
        {
            return TYPE_DESCRIPTION;
        }

        return super.getItemViewType(position);
    }

    @Override
    protected int getStartComponentsPosition()
    {
        return 1;
    }

    @Override
    protected int getComponentPosition(int adapterPosition)
    {
        // Maps a clicked adapter position back to a list index by subtracting the leading
        // description row.
        return super.getComponentPosition(adapterPosition) - 1;
    }
}

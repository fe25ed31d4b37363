/*
 * Feeds session components to feedback rows in a list and routes row clicks and difficulty picks
 * back to the data. Each row is a MoveFeedbackLayout; a row click goes to the listener, while a
 * difficulty pick is written straight into the component at that position. The clickable flag is
 * applied to each row as it is bound.
 */
package com.norlato.pt.ui.session.groupfeedback;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.norlato.api.domain.session.SessionComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class MovesFeedbackAdapter extends RecyclerView.Adapter<MoveFeedbackViewHolder> {

    interface ComponentClickListener {
        void onComponentClicked(SessionComponent component);
    }

    /**
     * The adapter owns this list, but setComponents copies references into it, so the component
     * objects are shared with the caller.
     */
    private List<SessionComponent> components = new ArrayList<>();

    private ComponentClickListener listener;
    private boolean clickable;

    @Override
    public MoveFeedbackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View moveFeedbackLayout =  MoveFeedbackLayout.create(parent.getContext());

        moveFeedbackLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final MoveFeedbackViewHolder holder = new MoveFeedbackViewHolder(moveFeedbackLayout);

        moveFeedbackLayout.setOnClickListener(view -> {
            if (listener != null) {
                // getAdapterPosition is negative while the row has no valid position, for example
                // during a pending update, and such clicks are dropped.
                int position = holder.getAdapterPosition();
                if (position >= 0) {
                    listener.onComponentClicked(components.get(position));
                }
            }
        });

        ((MoveFeedbackContract.MoveView) moveFeedbackLayout).setDifficultySelectedListener(difficulty -> {
            int position = holder.getAdapterPosition();
            if (position >= 0) {
                // Changes the shared component, so the presenter sees the new difficulty when
                // saving.
                components.get(position).setDifficulty(difficulty);
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(MoveFeedbackViewHolder holder, int position) {
        holder.bindMove(getItem(position));
        holder.itemView.setClickable(clickable);
    }

    private SessionComponent getItem(int position) {
        return components.get(position);
    }

    @Override
    public int getItemCount() {
        return components.size();
    }

    public void setComponents(Collection<SessionComponent> components)
    {
        this.components.clear();

        if (components != null) {
            this.components.addAll(components);
        }

        // Rebinds the rows now in the list.
        notifyItemRangeChanged(0, getItemCount());
    }

    public void setListener(ComponentClickListener listener) {
        this.listener = listener;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;

        // Rebinds every row so that onBindViewHolder applies the new flag.
        notifyItemRangeChanged(0, getItemCount());
    }
}

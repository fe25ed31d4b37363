/*
 * A RecyclerView adapter that shows session components, one SessionComponentView per row, and
 * reports clicks on components that are not rests. setComponents replaces the whole list. The
 * theme flag is read when a row is created and the clickable flag when it is bound, so each
 * affects only rows created or bound after it changes. Two protected hooks let a subclass put rows
 * ahead of the components: getStartComponentsPosition and getComponentPosition, which maps an
 * adapter position back to a list index.
 */
package com.norlato.pt.ui.session;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.norlato.api.domain.session.SessionComponent;
import com.norlato.pt.ui.session.preview.SessionComponentView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class SessionComponentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private OnComponentClickListener listener;
    /**
     * Read only in onCreateViewHolder, so changing it does not restyle rows that already exist.
     */
    private boolean lightThemed = false;
    private boolean isClickable = false;
    /**
     * The adapter's own list of components; rows are looked up in it by index.
     */
    private final List<SessionComponent> components = new ArrayList<>();

    public interface OnComponentClickListener
    {
        void onComponentClick(SessionComponent component);
    }

    public void setOnItemClickListener(OnComponentClickListener listener)
    {
        this.listener = listener;
    }

    /**
     * Replaces the whole list. The old rows are removed and the new ones inserted from the first
     * component row, which a subclass can move past its own leading rows.
     */
    public void setComponents(Collection<SessionComponent> newComponents)
    {
        // The old size is taken before clearing, so the removal range matches the rows the
        // RecyclerView last knew about.
        int oldSize = components.size();
        components.clear();
        components.addAll(newComponents);
        notifyItemRangeRemoved(getStartComponentsPosition(), oldSize);
        notifyItemRangeInserted(getStartComponentsPosition(), components.size());
    }

    protected int getStartComponentsPosition()
    {
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        SessionComponentView view = SessionComponentView.create(parent.getContext());
        view.setLightText(lightThemed);
        view.setLayoutParams(new RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        return new SessionComponentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        // The position here must be a list index; a subclass with leading rows shifts it before
        // calling this method.
        SessionComponent component = components.get(position);
        SessionComponentViewHolder componentHolder = (SessionComponentViewHolder)holder;
        componentHolder.setSessionComponent(component);
        componentHolder.setClickable(isClickable);
    }

    @Override
    public int getItemCount()
    {
        return components.size();
    }

    protected int getComponentPosition(int adapterPosition)
    {
        return adapterPosition;
    }

    private class SessionComponentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private final SessionComponentView view;

        public SessionComponentViewHolder(SessionComponentView itemView)
        {
            super(itemView);

            view = itemView;
            // Each holder handles clicks on its own view, so a click looks up the row's current
            // position when it happens, not the position it had when bound.
            view.setOnClickListener(this);
        }

        public void setSessionComponent(SessionComponent component)
        {
            view.setSessionComponent(component);
        }

        public void setClickable(boolean clickable)
        {
            view.setClickable(clickable);
        }

        @Override
        public void onClick(View v)
        {
            if (listener != null)
            {
                // The adapter position goes through the hook, so a subclass with leading rows
                // turns it back into a list index.
                int position = getComponentPosition(getAdapterPosition());
                SessionComponent component = components.get(position);
                // Rest components are never reported, even when rows are clickable.
                if (!component.isRest())
                {
                    listener.onComponentClick(component);
                }
            }
        }
    }

    public void setClickable(boolean isClickable)
    {
        // Takes effect at bind time, so rows already on screen keep their old clickability until
        // they are rebound.
        this.isClickable = isClickable;
    }

    public void setLightThemed(boolean isLightThemed) { this.lightThemed = isLightThemed; }
}

/*
 * Feeds a RecyclerView with PlaylistView rows built from a copied list of playlist sources, and
 * tracks which source is current. The current row is marked selected and is the only row showing
 * the speaker state, while the enabled and locked flags apply to every row. Setters notify only
 * the rows they affect where they can, and rebind everything otherwise.
 */
package com.norlato.pt.ui.session.music;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.norlato.api.domain.playlists.PlaylistDetails;

import java.util.ArrayList;
import java.util.List;

class MusicSourceAdapter extends RecyclerView.Adapter {

    private List<PlaylistDetails> sources = new ArrayList<>();

    private PlaylistDetails currentSource;
    /**
     * Index of currentSource in sources, or -1 when that source is not in the list.
     */
    private int currentSelected;
    private boolean volumeOn;
    private boolean enabled;
    private boolean locked;

    void setCurrentSource(PlaylistDetails source) {
        // The old index is read before currentSource changes, so that row can be redrawn without
        // its selection. For example, moving from index 2 to 5 rebinds rows 2 and 5, while
        // reselecting the same source rebinds row 2 once.
        final int oldSelected = sources.indexOf(currentSource);
        currentSource = source;
        currentSelected = sources.indexOf(source);
        // Switching source resets the speaker to the volume-on look.
        volumeOn = true;

        if (oldSelected >= 0) {
            notifyItemChanged(oldSelected);
        }

        if (currentSelected != oldSelected && currentSelected >= 0) {
            notifyItemChanged(currentSelected);
        }
    }

    public void setSources(List<? extends PlaylistDetails> sources) {
        this.sources.clear();
        if (sources != null) {
            this.sources.addAll(sources);
        }
        // Positions may have shifted, so the current index is looked up again in the new list.
        currentSelected = this.sources.indexOf(currentSource);
        notifyDataSetChanged();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    public void setVolumeOn(boolean volumeOn) {
        this.volumeOn = volumeOn;
        notifyItemChanged(currentSelected);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PlaylistView view = PlaylistView.create(parent.getContext());
        return new PlaylistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PlaylistDetails source = sources.get(position);
        ((PlaylistViewHolder) holder).bindData(source);
        ((PlaylistView) holder.itemView).setLocked(locked);
        // Selection compares by equals, while the speaker check below compares the position
        // against currentSelected.
        holder.itemView.setSelected(source.equals(currentSource));
        holder.itemView.setEnabled(enabled);

        if (position == currentSelected) {
            ((PlaylistView) holder.itemView).setVolumeOn(volumeOn);
        } else {
            ((PlaylistView) holder.itemView).hideSpeaker();
        }
    }

    @Override
    public int getItemCount() {
        return sources.size();
    }

}

/*
 * Holds the full-width row the adapter uses for a room flagged as favorites; bind() wires its
 * button so a tap passes that room to the selection listener.
 */
package com.norlato.pt.ui.session.workouts;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.norlato.api.domain.rooms.Room;
import com.norlato.pt.R;

class ViewFavoritesViewHolder extends RecyclerView.ViewHolder {
    private Button button;

    ViewFavoritesViewHolder(View view) {
        super(view);
        this.button = view.findViewById(R.id.favorites_button);
    }

    void bind(Room room, WorkoutsAdapter.RoomSelectionListener roomSelectionListener) {
        // Guards against a layout lacking the favorites_button id, where findViewById returns null
        // and no listener is attached.
        if (this.button != null) {
            this.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    roomSelectionListener.onRoomSelected(room);
                }
            });
        }
    }
}

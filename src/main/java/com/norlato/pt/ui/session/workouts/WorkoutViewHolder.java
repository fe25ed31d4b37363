/*
 * Shows one room as a grid tile, with its name as the caption and its icon loaded by Picasso. A
 * tap anywhere on the tile reports the room to the selection listener, if one was given.
 */
package com.norlato.pt.ui.session.workouts;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlato.api.domain.rooms.Room;
import com.norlato.pt.R;
import com.squareup.picasso.Picasso;

class WorkoutViewHolder extends RecyclerView.ViewHolder {
    private View view;
    private ImageView icon;
    private TextView caption;

    WorkoutViewHolder(View view) {
        super(view);
        this.view = view;
        this.icon = view.findViewById(R.id.room_tile_icon);
        this.caption = view.findViewById(R.id.room_caption);
    }

    void bind(Room room, WorkoutsAdapter.RoomSelectionListener roomSelectionListener) {
        caption.setText(room.getName());

        // Holders are recycled, so with no icon URL the pending load is cancelled and the drawable
        // cleared; otherwise a late request or the old image could leave another room's icon on
        // this tile.
        if (!TextUtils.isEmpty(room.getIconUrl())) {
            Picasso.get()
                    .load(room.getIconUrl())
                    .fit()
                    .centerCrop()
                    .into(icon);
        } else {
            Picasso.get().cancelRequest(icon);
            icon.setImageDrawable(null);
        }

        // The listener is checked for null at click time, so a tile bound without one simply
        // ignores taps.
        view.setOnClickListener(v -> {
            if (roomSelectionListener != null) {
                roomSelectionListener.onRoomSelected(room);
            }
        });
    }
}

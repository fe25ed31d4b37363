/*
 * Binds a list of rooms to rows, each showing a name, an availability line, a preview image and an
 * audio coaching icon. setRooms diffs the old list against the new one with RoomDiffCallback
 * before swapping the contents in. The diff matches rows by id and compares their description,
 * name and workout count, then sends only the changes to the RecyclerView. Each row keeps its Room
 * as the view tag, so the click listener can pass it back to the fragment's selectRoom. Strings
 * and the Picasso instance are fetched once in the constructor and shared by every ViewHolder.
 */
package com.norlato.pt.ui.session.rooms;

import android.support.v4.content.ContextCompat;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlato.api.domain.rooms.Room;
import com.norlato.pt.R;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

class RoomSelectionRecycleViewAdapter extends RecyclerView.Adapter<RoomSelectionRecycleViewAdapter.ViewHolder> {

    private final RoomSelectionFragment roomSelectionFragment;
    /**
     * The adapter's own list. setRooms copies the elements into it, so later changes to the
     * caller's list don't reach it.
     */
    private final List<Room> rooms = new ArrayList<>();
    /**
     * A value of 0 means the color has not been resolved yet; getDefaultBackgroundColor fills it
     * on first use.
     */
    private int defaultBackgroundColor;

    /**
     * Package-private so the nested ViewHolder can read them directly.
     */
    final String favoritesAvailabilityTemplate;
    final String workoutAvailabilityTemplate;
    final String roomNameFavorites;
    final Picasso picasso;

    RoomSelectionRecycleViewAdapter(RoomSelectionFragment roomSelectionFragment) {
        this.roomSelectionFragment = roomSelectionFragment;
        favoritesAvailabilityTemplate = roomSelectionFragment.getString(R.string.room_selection_favorites_availability_template);
        workoutAvailabilityTemplate = roomSelectionFragment.getString(R.string.room_selection_workout_availability_template);
        roomNameFavorites = roomSelectionFragment.getString(R.string.room_selection_room_name_favorites);
        picasso = Picasso.with(roomSelectionFragment.getContext());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.v_room, viewGroup, false);
        // Each new row view gets its own listener, which reads the room from the tag at click
        // time. After recycling, it therefore sees the room bound last, not the one bound first.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pass the selected room.
                Room room = (Room) view.getTag();
                roomSelectionFragment.selectRoom(room);
            }
        });
        return new ViewHolder(this, v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        viewHolder.bind(rooms.get(i));
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }

    public void setRooms(List<Room> rooms) {
        // The diff must be computed before clear, because RoomDiffCallback holds this.rooms itself
        // as the old list. Clearing first would diff against an empty list. Moves are detected
        // (true). The updates are dispatched only after the new contents are in place, so the rows
        // rebound by the dispatch read the new data.
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new RoomDiffCallback(this.rooms, rooms), true);
        this.rooms.clear();
        this.rooms.addAll(rooms);

        diffResult.dispatchUpdatesTo(this);
    }

    private int getDefaultBackgroundColor() {
        if (defaultBackgroundColor == 0) {
            defaultBackgroundColor = ContextCompat.getColor(roomSelectionFragment.getContext(), R.color.dark5);
        }
        return defaultBackgroundColor;
    }

    private static class RoomDiffCallback extends DiffUtil.Callback {

        private final List<Room> oldRooms;
        private final List<Room> newRooms;

        RoomDiffCallback(List<Room> oldRooms, List<Room> newRooms) {
            this.oldRooms = oldRooms;
            this.newRooms = newRooms;
        }

        @Override
        public int getOldListSize() {
            return oldRooms.size();
        }

        @Override
        public int getNewListSize() {
            return newRooms.size();
        }

        /**
         * Rooms match by id. Two null rooms, or two rooms with null ids, count as the same item.
         */
        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            Room oldRoom = oldRooms.get(oldItemPosition);
            String oldItemId = oldRoom == null ? null : oldRoom.getId();
            Room newRoom = newRooms.get(newItemPosition);
            String newItemId = newRoom == null ? null : newRoom.getId();
            return Objects.equals(oldItemId, newItemId);
        }

        /**
         * Only description, name and workout count are compared. A change to just the image URL or
         * the audio coaching flag leaves the row as it is.
         */
        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            Room oldRoom = oldRooms.get(oldItemPosition);
            String oldItemDescription = oldRoom == null ? null : oldRoom.getDescription();
            String oldItemName = oldRoom == null ? null : oldRoom.getName();
            // A null room and a room with a null workouts array both count as 0 workouts.
            int oldItemNumWorkouts = oldRoom == null ? 0 : (oldRoom.getWorkouts() == null ? 0 : oldRoom.getWorkouts().length);

            Room newRoom = newRooms.get(newItemPosition);
            String newItemDescription = newRoom == null ? null : newRoom.getDescription();
            String newItemName = newRoom == null ? null : newRoom.getName();
            int newItemNumWorkouts = newRoom == null ? 0 : (newRoom.getWorkouts() == null ? 0 : newRoom.getWorkouts().length);

            return Objects.equals(oldItemDescription, newItemDescription)
                    && Objects.equals(oldItemName, newItemName)
                    && oldItemNumWorkouts == newItemNumWorkouts;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final RoomSelectionRecycleViewAdapter adapter;
        private final TextView nameView;
        private final TextView workoutsAvailableView;
        private final ImageView previewImageView;
        private ImageView audioIcon;

        public ViewHolder(RoomSelectionRecycleViewAdapter adapter, View v) {
            super(v);
            this.adapter = adapter;
            nameView = (TextView) v.findViewById(R.id.room_name);
            workoutsAvailableView = (TextView) v.findViewById(R.id.room_workouts_available);
            previewImageView = (ImageView) v.findViewById(R.id.room_preview_image);
            audioIcon = (ImageView) v.findViewById(R.id.audioIcon);
        }

        public void bind(Room room) {
            // The tag is read by the click listener set in onCreateViewHolder.
            itemView.setTag(room);
            nameView.setText(getName(room));
            workoutsAvailableView.setText(getAvailabilityText(room));
            if (StringUtils.isNotEmpty(room.getImageUrl())) {
                getPicasso().load(room.getImageUrl()).into(previewImageView);
            } else {
                previewImageView.setImageDrawable(null);
                previewImageView.setBackgroundColor(adapter.getDefaultBackgroundColor());
            }
            // Favorites never shows the icon. INVISIBLE keeps the icon's space, so text alignment
            // is the same on every row.
            audioIcon.setVisibility(room.hasAudioCoaching() && !room.isFavorites() ? View.VISIBLE : View.INVISIBLE);
        }

        private String getName(Room room) {
            return room.isFavorites() ? adapter.roomNameFavorites : room.getName();
        }


        private String getAvailabilityText(Room room) {

            // A null workouts array counts as 0, which leads to the "no workouts" string.
            int quantity = room.getWorkouts() == null ? 0 : room.getWorkouts().length;
            String result;
            if (quantity > 0) {
                String template = room.isFavorites() ? adapter.favoritesAvailabilityTemplate : adapter.workoutAvailabilityTemplate;

                String quantityText = workoutsAvailableView.getResources()
                        .getQuantityString(R.plurals.workouts, quantity);
                // The template gets the count and its plural word. For 3 workouts it is formatted
                // with 3 and the "workouts" plural chosen for 3. Favorites uses its own template.
                result = String.format(template, quantity, quantityText);
            } else {
                result = workoutsAvailableView.getResources()
                        .getString(R.string.room_selection_no_workouts);
            }

            return result;
        }

        private Picasso getPicasso() {
            return adapter.picasso;
        }
    }
}

/*
 * Feeds the workouts RecyclerView a list of rooms, optionally preceded by one call-out row.
 * Position 0 is the call-out only while both the hero config and its room are set, as
 * withCallOut() checks; every room index is then shifted by one. getItem, getItemCount,
 * getItemViewType and the update callback in setRooms all apply that same offset. Rooms flagged as
 * favorites get their own full-width view type and the others become tiles. setRooms animates room
 * changes through DiffUtil, while setWorkoutsHeroConfig swaps the call-out and rebinds everything.
 */
package com.norlato.pt.ui.session.workouts;

import android.support.v7.util.DiffUtil;
import android.support.v7.util.ListUpdateCallback;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.norlato.api.domain.AppConfig;
import com.norlato.api.domain.rooms.Room;
import com.norlato.pt.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class WorkoutsAdapter extends RecyclerView.Adapter {
    /**
     * Rows taken by the call-out ahead of the first room; it doubles as the offset between adapter
     * positions and room indices.
     */
    private static final int CALL_OUT_COUNT = 1;
    /**
     * View type ids are package-visible because the fragment's span lookup and the item decoration
     * branch on them too.
     */
    static final int CALL_OUT_TYPE = 0;
    static final int WORKOUT_TYPE = 1;
    static final int FAVORITES_TYPE = 2;

    private final List<Room> rooms = new ArrayList<>();
    private Room callOutRoom;
    private RoomSelectionListener roomSelectionListener;
    /**
     * Meaningful only together with callOutRoom; the call-out row exists only when both are
     * non-null.
     */
    private AppConfig.CallOutConfig workoutsHeroConfig;

    WorkoutsAdapter(RoomSelectionListener roomSelectionListener) {
        this.roomSelectionListener = roomSelectionListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any type not listed, including the -1 that getItemViewType returns while
        // rooms is empty.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case CALL_OUT_TYPE:
                viewHolder = new CallOutViewHolder(layoutInflater.inflate(R.layout.v_call_out, parent, false));
                break;
            case WORKOUT_TYPE:
                viewHolder = new WorkoutViewHolder(layoutInflater.inflate(R.layout.v_room_tile, parent, false));
                break;
            case FAVORITES_TYPE:
                viewHolder = new ViewFavoritesViewHolder(layoutInflater.inflate(R.layout.v_favorites_button, parent, false));
            default:
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the position, and each cast relies on it matching the type
        // onCreateViewHolder used for this holder.
        switch (getItemViewType(position)) {
            case CALL_OUT_TYPE:
                ((CallOutViewHolder) holder).bind(workoutsHeroConfig, callOutRoom, roomSelectionListener);
                break;
            case WORKOUT_TYPE:
                ((WorkoutViewHolder) holder).bind(getItem(position), roomSelectionListener);
                break;
            case FAVORITES_TYPE:
                ((ViewFavoritesViewHolder) holder).bind(getItem(position), roomSelectionListener);
                break;
            default:
                break;
        }
    }

    /**
     * Example: a hero config with a null room yields no call-out row, so rooms start at position 0
     * and the item count is just rooms.size().
     */
    boolean withCallOut() {
        return (workoutsHeroConfig != null && callOutRoom != null);
    }

    /**
     * The callback holds this.rooms by reference. The diff is therefore computed before the list
     * is cleared, and updates are dispatched only after it holds the new rooms. The diff's room
     * indices are shifted past the call-out row.
     */
    public void setRooms(List<Room> rooms) {
        RoomDiffCallback diffCallback = new RoomDiffCallback(this.rooms, rooms);
        // Passing true makes DiffUtil detect moves, so a reordered room is reported through
        // onMoved instead of a remove plus an insert.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback, true);

        this.rooms.clear();
        this.rooms.addAll(rooms);

        // The offset is read after any call-out change is already in place. Example: with a
        // call-out, a room inserted at index 2 becomes notifyItemRangeInserted(3, count).
        final int offset = withCallOut() ? CALL_OUT_COUNT : 0;
        diffResult.dispatchUpdatesTo(new ListUpdateCallback() {
            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position + offset, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position + offset, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition + offset, toPosition + offset);
            }

            @Override
            public void onChanged(int position, int count, Object payload) {
                notifyItemRangeChanged(position + offset, count, payload);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Example: five rooms plus a call-out give six items; with no rooms and no call-out the
        // count is zero, which the fragment uses to decide whether to show its loading state.
        return rooms.size() + (withCallOut() ? CALL_OUT_COUNT : 0);
    }

    /**
     * Returns the adapter's own backing list rather than a copy, so it reflects later setRooms
     * calls; the fragment scans it to find the call-out room by id.
     */
    public List<Room> getRooms() {
        return rooms;
    }

    /**
     * Any position but a call-out's returns -1 while rooms is empty.
     */
    @Override
    public int getItemViewType(int position) {
        // CALL_OUT_COUNT - 1 is 0, so only the first position can ever be the call-out.
        if (withCallOut() && position == CALL_OUT_COUNT - 1) {
            return CALL_OUT_TYPE;
        } else if (!rooms.isEmpty()) {
            // getItem removes the offset, so with a call-out position 1 reads rooms.get(0).
            if (getItem(position).isFavorites()) {
                return FAVORITES_TYPE;
            } else {
                return WORKOUT_TYPE;
            }
        }

        return -1;
    }

    private Room getItem(int position) {
        // Example: without a call-out position 3 maps to rooms.get(3); with one it maps to
        // rooms.get(2). A position beyond the list makes List.get throw.
        return rooms.get(position - (withCallOut() ? CALL_OUT_COUNT : 0));
    }

    /**
     * Implemented by the fragment; tiles and the favorites row pass their own room, and the
     * call-out button passes the call-out room.
     */
    public interface RoomSelectionListener {
        void onRoomSelected(Room room);
    }

    /**
     * Only stores the room and sends no notification, so the call-out row's presence and content
     * change on the next rebind.
     */
    void setCallOutRoom(Room callOutRoom) {
        this.callOutRoom = callOutRoom;
    }

    void setWorkoutsHeroConfig(AppConfig.CallOutConfig workoutsHeroConfig, Room room) {
        this.workoutsHeroConfig = workoutsHeroConfig;
        setCallOutRoom(room);
        // A full refresh is used because adding or removing the call-out shifts every room's
        // position by one.
        notifyDataSetChanged();
    }

    /**
     * Tells DiffUtil how to compare two room lists: rooms are the same item when their ids match,
     * and unchanged when the fields checked below match.
     */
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

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // A null room is treated as having a null id, so two null entries count as the same
            // item.
            String oldId = (oldRooms.get(oldItemPosition) == null) ? null : oldRooms.get(oldItemPosition).getId();
            String newId = (newRooms.get(newItemPosition) == null) ? null : newRooms.get(newItemPosition).getId();
            return Objects.equals(oldId, newId);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Contents match when the image URL, the name and the number of template IDs agree; a
            // null room or null template array counts as zero IDs, and only the count of IDs is
            // compared, not their values.
            String oldImageUrl = (oldRooms.get(oldItemPosition) == null) ? null : oldRooms.get(oldItemPosition).getImageUrl();
            String oldName = (oldRooms.get(oldItemPosition) == null) ? null : oldRooms.get(oldItemPosition).getName();
            int oldTemplateIdCount = (oldRooms.get(oldItemPosition) == null) ? 0 : (oldRooms.get(oldItemPosition).getTemplateIds() == null ? 0 : oldRooms.get(oldItemPosition).getTemplateIds().length);
            String newImageUrl = (newRooms.get(newItemPosition) == null) ? null : newRooms.get(newItemPosition).getImageUrl();
            String newName = (newRooms.get(newItemPosition) == null) ? null : newRooms.get(newItemPosition).getName();
            int newTemplateIdCount = (newRooms.get(newItemPosition) == null) ? 0 : (newRooms.get(newItemPosition).getTemplateIds() == null ? 0 : newRooms.get(newItemPosition).getTemplateIds().length);

            return (Objects.equals(oldImageUrl, newImageUrl) && Objects.equals(oldName, newName) && (oldTemplateIdCount == newTemplateIdCount));
        }
    }
}

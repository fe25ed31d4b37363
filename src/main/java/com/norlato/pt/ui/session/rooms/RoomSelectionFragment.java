/*
 * Shows the rooms returned by GetRoomsTask and switches between a progress bar, the list and an
 * error panel. Each reload, from onResume or reloadData, runs the task through the base class's
 * task manager. On success, the rooms go to the adapter, which diffs them against the current
 * rows. Only the onResume path also reports the presented rooms to analytics. Row taps come back
 * from the adapter through selectRoom, which forwards to an optional listener and logs a tap
 * event. The task callbacks use the view fields set in initViews.
 */
package com.norlato.pt.ui.session.rooms;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlato.analytics.event.AnalyticsEvent;
import com.norlato.api.domain.rooms.Room;
import com.norlato.core.network.NetworkUtils;
import com.norlato.core.ui.ViewUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.common.DividerItemDecoration;
import com.norlato.pt.ui.session.ResultCallback;
import com.norlato.tasks.TaskCallback;
import com.norlato.tasks.rooms.GetRoomsTask;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class RoomSelectionFragment extends BaseFragment {

    /**
     * Receives the room the user tapped. It is registered with setListener.
     */
    public interface RoomSelectionListener {
        void onRoomSelected(Room room);
    }

    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    private View errorView;
    private TextView errorTitleView;
    private TextView errorDescriptionView;

    /**
     * Stays null until setListener is called; selectRoom checks for null before forwarding.
     */
    private RoomSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_room_selection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private void initViews(View view) {
        progressBar = (ProgressBar) view.findViewById(R.id.room_selection_progress);
        errorView = view.findViewById(R.id.room_selection_error_view);
        errorTitleView = (TextView) view.findViewById(R.id.room_selection_error_title);
        errorDescriptionView = (TextView) view.findViewById(R.id.room_selection_error_description);

        recyclerView = (RecyclerView) view.findViewById(R.id.room_selection_list);
        recyclerView.setHasFixedSize(true);
        // The adapter's constructor reads strings and a Picasso instance through this fragment, so
        // it is built here, once the view exists.
        recyclerView.setAdapter(new RoomSelectionRecycleViewAdapter(this));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                getContext(), linearLayoutManager.getOrientation(),
                ContextCompat.getDrawable(getContext(), R.drawable.item_divider), 0) {
            // Leaves out the divider under the last row. With 5 rooms, positions 0 to 3 get a
            // divider and position 4 does not.
            @Override
            protected boolean shouldDraw(View view, RecyclerView parent) {
                return parent.getChildAdapterPosition(view) !=
                        parent.getAdapter().getItemCount() - 1;
            }
        };
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    @Override
    public void reloadData() {
        // Passes no callback, so a reload from outside refreshes the list but sends no
        // presented-rooms event.
        reloadRooms(null);
    }

    /**
     * Refreshes the room data
     *
     * @param callback The callback to give the result of the room fetch to
     */
    private void reloadRooms(final ResultCallback<GetRoomsTask.Result> callback) {
        super.reloadData();
        fetchRooms(callback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Report the presented rooms to analytics.
        reloadRooms(new ResultCallback<GetRoomsTask.Result>() {
            @Override
            public void onResult(GetRoomsTask.Result result) {
                // Build the data structure that holds our rooms and associated metadata.
                JsonArray workoutsArray = new JsonArray();

                for (Room room : result.rooms) {
                    JsonObject workoutNode = new JsonObject();
                    workoutNode.addProperty("id", room.getId());
                    // The favorites room is reported under the fixed label "Favorites" instead of
                    // its name.
                    workoutNode.addProperty("workout_category", room.isFavorites() ? "Favorites" : room.getName());
                    // A null workouts array counts as 0.
                    workoutNode.addProperty("number_workouts",
                            room.getWorkouts() == null ? 0 : room.getWorkouts().length);
                    workoutNode.addProperty("audio_coaching", room.hasAudioCoaching());

                    workoutsArray.add(workoutNode);
                }

                // Wraps the array in an object and serialises it, so the whole list goes out as
                // one string property, shaped like
                // {"workouts":[{"id":...,"workout_category":...}]}.
                JsonObject workoutsNode = new JsonObject();
                workoutsNode.add("workouts", workoutsArray);

                // Publish the data to the analytics.
                new AnalyticsEvent("Workouts - Presented")
                        .put("workouts", workoutsNode.toString())
                        .track();
            }
        });
    }

    private void fetchRooms(final ResultCallback<GetRoomsTask.Result> callback) {
        getTaskManager().execute(new GetRoomsTask(), new TaskCallback<GetRoomsTask.Result>() {

            @Override
            protected void onStart() {
                super.onStart();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The progress bar appears only while the list is empty, so refreshing an already
                // filled list on resume keeps the old rows on screen.
                if (adapter != null && adapter.getItemCount() == 0) {
                    showLoading();
                }
            }

            @Override
            protected void onSuccess(GetRoomsTask.Result result) {
                super.onSuccess(result);
                // The list is made visible first; the rooms are then handed to the adapter, which
                // applies the diff.
                showContent();
                ((RoomSelectionRecycleViewAdapter) recyclerView.getAdapter())
                        .setRooms(result.rooms);
                // Null when the reload came from reloadData.
                if(callback != null) {
                    callback.onResult(result);
                }
            }

            @Override
            protected void onError(Exception e) {
                super.onError(e);
                // The error panel hides the list even if rows from an earlier fetch were showing.
                showError();
            }
        });
    }


    private void showLoading() {
        ViewUtils.hide(errorView);
        ViewUtils.hide(recyclerView);
        ViewUtils.show(progressBar);
    }

    private void showContent() {
        ViewUtils.hide(errorView);
        ViewUtils.hide(progressBar);
        ViewUtils.show(recyclerView);
    }

    protected void showError() {
        setErrorText();
        ViewUtils.hide(progressBar);
        ViewUtils.hide(recyclerView);
        ViewUtils.show(errorView);
    }

    /**
     * The message is picked from the connectivity state at the moment of failure, not from the
     * exception.
     */
    protected void setErrorText() {
        if (!NetworkUtils.isConnected()) {
            errorTitleView.setText(R.string.room_selection_error_view_title_offline);
            errorDescriptionView.setText(R.string.room_selection_error_view_description_offline);
        } else {
            errorTitleView.setText(R.string.room_selection_error_view_title_unexpected);
            errorDescriptionView.setText(R.string.room_selection_error_view_description_unexpected);
        }
    }


    public void setListener(RoomSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Called by the adapter's row click listener with the room stored in the row's tag. The tap is
     * tracked whether or not a listener is set.
     */
    public void selectRoom(Room room) {
        if (listener != null) {
            listener.onRoomSelected(room);
        }

        // Track that the user tapped to view a room.
        trackRoomTapped(room);
    }

    private void trackRoomTapped(Room room) {
        // Here the workout count is sent as a string, for example "0" for a room with a null
        // workouts array. The presented event stores it as a JSON number.
        new AnalyticsEvent("Workouts - Category - Tapped")
                .put("id", room.getId())
                .put("workout_category", room.isFavorites() ? "Favorites" : room.getName())
                .put("number_workouts", Integer.toString(
                        room.getWorkouts() == null ? 0 : room.getWorkouts().length))
                .put("audio_coaching", room.hasAudioCoaching())
                .track();
    }

}

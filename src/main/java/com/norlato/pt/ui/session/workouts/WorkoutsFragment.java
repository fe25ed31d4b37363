/*
 * Shows the workouts grid through a RecyclerView backed by WorkoutsAdapter. Its span lookup gives
 * the call-out and favorites rows full width, and WorkoutsItemDecoration spaces the tiles. Each
 * onResume loads rooms with a RoomsTask, hands them to the adapter, links the call-out room by the
 * id from the app config and sends an analytics event listing them; reloadData repeats the load
 * without the event. An app config listener separately replaces the call-out when its room id
 * changes. Tapping a room logs it and opens a FreestyleSelectionFragment as a child, which a back
 * press, the home button or reselecting the nav item pops again.
 */
package com.norlato.pt.ui.session.workouts;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.AppConfig;
import com.norlato.api.domain.rooms.Room;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.pt.R;
import com.norlato.pt.ui.common.ErrorView;
import com.norlato.pt.ui.home.HomeContentFragment;
import com.norlato.pt.ui.session.ValueCallback;
import com.norlato.pt.ui.session.freestyle.FreestyleSelectionFragment;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.state.AppConfigManager;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.rooms.RoomsTask;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class WorkoutsFragment extends HomeContentFragment implements WorkoutsAdapter.RoomSelectionListener {
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private ErrorView errorView;
    /**
     * The room whose selection is open; it is saved across recreation and cleared once a back
     * press pops the child.
     */
    private Room selectedRoom;
    /**
     * Id of the call-out room last handed to the adapter, null until the config listener first
     * applies one.
     */
    private String callOutRoomId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreSelectedRoom(savedInstanceState);
    }

    private void restoreSelectedRoom(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Same key that onSaveInstanceState writes.
            selectedRoom = savedInstanceState.getParcelable("EXTRA_ROOM");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("EXTRA_ROOM", selectedRoom);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.f_workouts;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.progressBar = view.findViewById(R.id.room_selection_progress);
        this.errorView = view.findViewById(R.id.workouts_error);
        // Paired with clearTarget in onDestroyView.
        this.errorView.setTarget(this);

        // The adapter has to exist before the config listener is added, because both the listener
        // and findRoomById cast and read the RecyclerView's adapter.
        setUpRecyclerView(view);
        initToolbar(view);

        AppConfigManager.getInstance().addListener(new AppConfigManager.ConfigListener() {
            @Override
            public void onConfigLoaded(AppConfig config) {
                // Reads the options from the manager rather than from the config argument, and
                // skips the update while they are null.
                AppConfig.DataPermissions configOptions = AppConfigManager.getInstance().getConfigOptions();
                if (configOptions != null) {
                    String freshCallOutRoomId = configOptions.getCallOutConfig().getRoomId();
                    // Only a new or changed room id triggers setWorkoutsHeroConfig and its full
                    // refresh. If rooms have not loaded yet, findRoomById returns null and the
                    // call-out stays hidden until loadRooms links the room.
                    if (callOutRoomId == null || !callOutRoomId.equals(freshCallOutRoomId)) {
                        ((WorkoutsAdapter) recyclerView.getAdapter()).setWorkoutsHeroConfig(configOptions.getCallOutConfig(), findRoomById(freshCallOutRoomId));
                        callOutRoomId = freshCallOutRoomId;
                    }
                }
            }

            @Override
            public void onConfigFailed(AppConfig config, Exception exception) {

            }
        });
    }

    /**
     * Linear search of the adapter's rooms by id; returns null for a null id, an empty list or no
     * match, and the first match otherwise.
     */
    private Room findRoomById(String id) {
        Room callOutRoom = null;
        WorkoutsAdapter workoutsAdapter = (WorkoutsAdapter) recyclerView.getAdapter();

        if (id != null && !workoutsAdapter.getRooms().isEmpty()) {
            for (Room room : workoutsAdapter.getRooms()) {
                if (room.getId().equals(id)) {
                    callOutRoom = room;
                    break;
                }
            }
        }

        return callOutRoom;
    }

    private void setUpRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.workouts_recycler_view);
        recyclerView.setHasFixedSize(true);

        WorkoutsLayoutManager layoutManager = new WorkoutsLayoutManager(getContext());
        // Call-out and favorites rows take every column and each tile takes one, which matches the
        // decoration's column math for tiles.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                WorkoutsAdapter recyclerAdapter = (WorkoutsAdapter) recyclerView.getAdapter();
                if (recyclerAdapter.getItemViewType(position) == WorkoutsAdapter.CALL_OUT_TYPE
                        || recyclerAdapter.getItemViewType(position) == WorkoutsAdapter.FAVORITES_TYPE) {
                    return layoutManager.getSpanCount();
                } else {
                    return 1;
                }
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        // The fragment itself is the listener, so every row's tap ends in onRoomSelected.
        recyclerView.setAdapter(new WorkoutsAdapter(this));
        recyclerView.addItemDecoration(new WorkoutsItemDecoration(
                getResources().getDimensionPixelOffset(R.dimen.spacing_8),
                getResources().getDimensionPixelOffset(R.dimen.spacing_16),
                getResources().getDimensionPixelOffset(R.dimen.button_margin)
        ));
    }

    @Override
    public void onRoomSelected(Room room) {
        // A new selection opens only when none is attached under the tag, so a tap while one is
        // showing is logged but opens nothing more.
        Fragment existingFreestyleSelection = FragmentUtils.findFragment(getChildFragmentManager(),
                "TAG_FREESTYLE_SELECTION");
        boolean shouldShowFreestyleSelection = (existingFreestyleSelection == null
                || !existingFreestyleSelection.isAdded() || existingFreestyleSelection.isDetached());

        // Logging happens before the check, so every tap is counted, including those that open
        // nothing.
        logCategoryTapped(room);
        if (shouldShowFreestyleSelection) {
            selectedRoom = room;
            FreestyleSelectionFragment freestyleSelectionFrag = new FreestyleSelectionFragment();
            Bundle extras = new Bundle();
            extras.putParcelable("FreestyleSelectionFragment.EXTRA_ROOM", room);
            freestyleSelectionFrag.setArguments(extras);

            // Uses the same tag the lookup above searches for, inside this fragment's child
            // fragment manager.
            FragmentUtils.add(getChildFragmentManager(),
                    "TAG_FREESTYLE_SELECTION",
                    freestyleSelectionFrag,
                    R.id.content,
                    true,
                    true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        errorView.clearTarget();
    }

    /**
     * Reselecting the current bottom navigation item acts like a back press and closes an open
     * child selection.
     */
    private final View.OnClickListener sameScreenNavClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isAdded() && !isDetached()) {
                consumesBackPress();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Registered on every resume so the bottom navigation routes reselection to this fragment
        // while it is in front.
        getNorlaToActivity().getBottomNavigationView().setSameScreenNavItemClickListener(sameScreenNavClickListener);

        // Only this load sends the presentation event; it lists each room's id, category name
        // (Favorites for the favorites room), workout count and audio-coaching flag.
        refreshRooms(new ValueCallback<RoomsTask.Result>() {
            @Override
            public void accept(RoomsTask.Result result) {
                JsonArray roomJSONArray = new JsonArray();

                for (Room room : result.rooms) {
                    JsonObject roomJSON = new JsonObject();
                    roomJSON.addProperty("id", room.getId());
                    roomJSON.addProperty("workout_category", (room.isFavorites() ? "Favorites" : room.getName()));
                    roomJSON.addProperty("number_workouts", room.getTemplateIds().length);
                    roomJSON.addProperty("audio_coaching", room.hasAudioCoaching());

                    roomJSONArray.add(roomJSON);
                }

                JsonObject props = new JsonObject();
                props.add("workouts", roomJSONArray);
                AnalyticsManager.ViewActionEvent vae = new AnalyticsManager.ViewActionEvent("Workouts - Presented");
                vae.put("workouts", props.toString()).send();
            }
        });
    }

    @Override
    public boolean consumesBackPress() {
        // popBackStackImmediate returns true only when an entry was popped, and only then is the
        // saved selection dropped.
        boolean consumes = getChildFragmentManager().popBackStackImmediate();
        if (consumes) {
            selectedRoom = null;
        }
        return consumes;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                consumesBackPress();
                break;
        }

        // The home button is handled here but the call still falls through to super, whose result
        // is returned.
        return super.onOptionsItemSelected(item);
    }

    private void loadRooms(final ValueCallback<RoomsTask.Result> callback) {
        getTasks().execute(new RoomsTask(), new TaskListener<RoomsTask.Result>() {
            @Override
            protected void onStart() {
                super.onStart();

                WorkoutsAdapter adapter = ((WorkoutsAdapter) recyclerView.getAdapter());
                // The loading state appears only while the grid is empty, so a refresh with rooms
                // on screen keeps them visible.
                if (adapter != null && adapter.getItemCount() == 0) {
                    showLoading();
                }
            }

            @Override
            protected void onSuccess(RoomsTask.Result result) {
                super.onSuccess(result);

                showContent();
                WorkoutsAdapter adapter = ((WorkoutsAdapter) recyclerView.getAdapter());
                // setRooms must come first because findRoomById scans the adapter's rooms;
                // setCallOutRoom sends no notification of its own.
                adapter.setRooms(result.rooms);
                AppConfig.DataPermissions configOptions = AppConfigManager.getInstance().getConfigOptions();
                if (configOptions != null) {
                    adapter.setCallOutRoom(findRoomById(configOptions.getCallOutConfig().getRoomId()));
                }

                if (callback != null) {
                    callback.accept(result);
                }
            }

            @Override
            protected void onFailure(Exception e) {
                super.onFailure(e);
                // The error view is revealed after a delay taken from the fs_core_reveal_duration
                // integer resource.
                ErrorMessages.showErrorViewWithDelay(errorView, e, getResources().getInteger(R.integer.fs_core_reveal_duration));
            }
        });
    }

    private void showLoading() {
        ViewAnimations.fadeOut(errorView);
        ViewAnimations.fadeOut(recyclerView);
        ViewAnimations.fadeIn(progressBar);
    }

    private void showContent() {
        ViewAnimations.fadeOut(errorView);
        ViewAnimations.fadeOut(progressBar);
        ViewAnimations.fadeIn(recyclerView);
    }

    @Override
    public void reloadData() {
        // Reloads without a callback, so no presentation analytics event is sent.
        refreshRooms(null);
    }

    private void refreshRooms(ValueCallback<RoomsTask.Result> callback) {
        loadRooms(callback);
    }

    private void logCategoryTapped(Room room) {
        AnalyticsManager.ViewActionEvent vae = new AnalyticsManager.ViewActionEvent("Workouts - Category - Tapped");
        // Sends the same fields as the presentation event, except that the workout count goes as a
        // string here.
        vae.put("id", room.getId())
                .put("workout_category", (room.isFavorites() ? "Favorites" : room.getName()))
                .put("number_workouts", Integer.toString(room.getTemplateIds().length))
                .put("audio_coaching", room.hasAudioCoaching())
                .send();
    }

    private static class WorkoutsLayoutManager extends GridLayoutManager {
        WorkoutsLayoutManager(Context context) {
            // Column count comes from the workouts_span_count integer resource.
            super(context, context.getResources().getInteger(R.integer.workouts_span_count));
        }
    }
}

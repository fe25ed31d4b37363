/*
 * Shows the sessions of one room in a grid: the room comes from the fragment arguments, and its
 * favorites flag picks the matching adapter and item decoration. Loading runs RoomTemplatesTask,
 * then fetches the purchase, then hands both to the adapter, treating a purchase error as no
 * purchase. onResume compares the current purchase with the last one seen and either reuses the
 * shown list or reloads it, building and sending a presented analytics event either way. In a
 * favorites room a local broadcast receiver records the template last unfavorited, and the next
 * onResume removes it from the grid.
 */
package com.norlato.pt.ui.session.freestyle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.purchase.ProgramPurchase;
import com.norlato.api.domain.rooms.Room;
import com.norlato.api.domain.session.SessionDescriptor;
import com.norlato.core.broadcast.BroadcastHelper;
import com.norlato.core.network.NetworkUtils;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.core.ui.WindowUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.common.ErrorView;
import com.norlato.pt.ui.session.ValueCallback;
import com.norlato.pt.ui.utils.RecyclerViewErrorTouchListener;
import com.norlato.state.PurchaseManager;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.rooms.RoomTemplatesTask;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;

public class FreestyleSelectionFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private final RecyclerViewErrorTouchListener errorTouchListener = new RecyclerViewErrorTouchListener();
    private Room room;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private AnalyticsManager.EventBuilder analyticsEvent;
    private ErrorView errorView;
    private BroadcastReceiver favoriteReceiver;
    /**
     * Id of the template most recently unfavorited, set by the broadcast receiver and applied in
     * onResume; a later broadcast replaces it, and a favorite broadcast clears it.
     */
    private String favoriteTemplateId;
    /**
     * Set once a purchase result, success or error, has arrived; until then onResume always
     * reloads.
     */
    private boolean hasLoadedPurchase = false;
    private ProgramPurchase lastPurchase;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        if (extras != null) {
            // Later setup reads the room's name and favorites flag, so the arguments must carry a
            // room.
            room = extras.getParcelable("FreestyleSelectionFragment.EXTRA_ROOM");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.a_freestyle_selection, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        setupToolbar();
    }

    protected void bindViews(View root) {
        progressBar = root.findViewById(R.id.freestyle_selection_progress);
        errorView = root.findViewById(R.id.freestyle_selection_error);
        toolbar = root.findViewById(R.id.freestyle_selection_toolbar);

        errorView.setTarget(this);
        setupToolbar();
        setupRecyclerView(root);
    }

    private void setupToolbar() {
        WindowUtils.setStatusBarTopMargin(toolbar);

        getNorlaToActivity().setSupportActionBar(toolbar);
        TextView title = toolbar.findViewById(R.id.title);
        if (getNorlaToActivity().getSupportActionBar() != null) {
            getNorlaToActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            title.setText(room.getName());
        }
    }

    private void setupRecyclerView(View root) {
        recyclerView = root.findViewById(R.id.freestyle_selection_list);
        recyclerView.setHasFixedSize(true);

        final FreestyleLayoutManager layoutManager = new FreestyleLayoutManager(getContext());
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Span size follows the adapter's view type, so a full-span row takes every column
                // and each other tile takes one.
                int viewType = ((FreestyleSessionsAdapter) recyclerView.getAdapter()).getItemViewType(position);
                return viewType == FreestyleSessionsAdapter.TYPE_FULL_SPAN ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        Resources res = getResources();
        int padding = res.getDimensionPixelOffset(R.dimen.padding_grid_large);

        // Adapter and decoration are chosen from the same flag because the favorites grid has no
        // full-width first tile, and its decoration pads the first row to match.
        RecyclerView.Adapter adapter = room.isFavorites() ?
                new FavoriteSessionsAdapter(layoutManager.getSpanCount()) :
                new FreestyleSessionsAdapter(layoutManager.getSpanCount());
        recyclerView.setAdapter(adapter);


        FreestyleItemDecoration itemDecoration = room.isFavorites() ?
                new FavoriteSessionsItemDecoration(padding) :
                new FreestyleItemDecoration(padding);

        recyclerView.addItemDecoration(itemDecoration);
    }

    @Override
    public void reloadData() {
        reloadDataWithCallback(null);
    }

    private void reloadDataWithCallback(ValueCallback<List<SessionDescriptor>> callback) {
        // super.reloadData runs first, then the room templates are fetched; callback may be null.
        super.reloadData();
        fetchSessions(callback);
    }

    protected void fetchSessions(final ValueCallback<List<SessionDescriptor>> callback) {
        // Without a room nothing is fetched and the views keep their current state.
        if (room != null) {

            getTasks().execute(new RoomTemplatesTask(room.getId()),
                    new TaskListener<RoomTemplatesTask.Result>() {

                        @Override
                        protected void onStart() {
                            super.onStart();
                            showLoading();
                            // Asks the error view to hide, using the reveal duration from
                            // resources as its delay.
                            errorView.hideDelayed(FreestyleSelectionFragment.this.getResources().getInteger(R.integer.fs_core_reveal_duration));
                        }

                        @Override
                        protected void onSuccess(RoomTemplatesTask.Result result) {
                            super.onSuccess(result);
                            loadPurchaseAndShow(result.templates);
                        }

                        private void loadPurchaseAndShow(final List<SessionDescriptor> sessions) {
                            // Sessions are shown only after the purchase arrives, because the
                            // tiles' locks and the favorites trailing row depend on it.
                            PurchaseManager.getInstance().fetchPurchase(new PurchaseManager.PurchaseListener() {
                                @Override
                                public void onPurchaseLoaded(ProgramPurchase purchase) {
                                    // Recorded even if the fragment is gone, so the next onResume
                                    // compares against this result.
                                    lastPurchase = purchase;
                                    hasLoadedPurchase = true;
                                    // Views are touched only while the fragment is attached; the
                                    // callback is skipped otherwise too.
                                    if (isAdded() && !isDetached()) {
                                        showSessions(sessions, purchase);
                                        if (callback != null) {
                                            callback.accept(sessions);
                                        }
                                    }
                                }

                                @Override
                                public void onPurchaseError(Exception e) {
                                    // A failed purchase load is treated as null: tiles then show
                                    // locks from each session's own paid and unlocked flags, and a
                                    // favorites grid adds its trailing row.
                                    onPurchaseLoaded(null);
                                }
                            });

                        }

                        @Override
                        protected void onFailure(Exception e) {
                            super.onFailure(e);
                            ViewAnimations.fadeOut(progressBar);
                            showError(e);
                        }
                    });
        }
    }

    private void trackPresented(List<SessionDescriptor> sessions) {
        // Builds one JSON object per session and serializes the array into the event's workouts
        // property.
        JsonArray array = new JsonArray();
        for (SessionDescriptor session : sessions) {
            JsonObject object = new JsonObject();
            object.addProperty("session_id", session.getId());
            object.addProperty("unlocked", session.isUnlocked());
            object.addProperty("audio_coaching", session.isCoachingEnabled());
            array.add(object);
        }

        // The event is only built here and replaces any earlier one; sendAnalyticsEvent sends it.
        // Favorites rooms report "Favorites" instead of the room name.
        analyticsEvent = new AnalyticsManager.ViewActionEvent("Workout Category - Presented")
                .put("workout_category", room.isFavorites() ? "Favorites" : room.getName())
                .put("id", room.isFavorites() ? "Favorites" : room.getName())
                .put("workouts", array.toString());
    }

    private void sendAnalyticsEvent() {
        if (analyticsEvent != null) {
            analyticsEvent.send();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ProgramPurchase purchase = PurchaseManager.getInstance().getCurrentPurchase();
        // Objects.equals treats two null purchases as equal. With the same purchase and a purchase
        // already loaded, the shown list is reused; otherwise it is reloaded, and the event is
        // sent once the new sessions arrive.
        if (Objects.equals(purchase, lastPurchase) && hasLoadedPurchase) {
            FreestyleSessionsAdapter adapter = (FreestyleSessionsAdapter) recyclerView.getAdapter();
            if (room.isFavorites()) {
                if (favoriteTemplateId != null) {
                    // The adapter is a FavoriteSessionsAdapter whenever the room is favorites, as
                    // chosen in setupRecyclerView.
                    FavoriteSessionsAdapter favoritesAdapter = (FavoriteSessionsAdapter) adapter;
                    favoritesAdapter.removeSessionTemplate(favoriteTemplateId);
                    trackPresented(adapter.getItems());
                }
            }
            // Built from the adapter's live list, so after a removal it lists only the remaining
            // sessions.
            trackPresented(adapter.getItems());
            sendAnalyticsEvent();
        } else {
            reloadDataWithCallback(new ValueCallback<List<SessionDescriptor>>() {
                @Override
                public void accept(List<SessionDescriptor> value) {
                    trackPresented(value);
                    sendAnalyticsEvent();
                }
            });
        }
        // Stored now so the next onResume compares against it; a reload started above overwrites
        // it again when its purchase arrives.
        lastPurchase = purchase;
    }

    protected void showLoading() {
        ViewAnimations.fadeOut(errorView);
        ViewAnimations.fadeOut(recyclerView);
        ViewAnimations.fadeIn(progressBar);
    }

    protected void showSessions(List<SessionDescriptor> sessions, ProgramPurchase purchase) {
        ViewAnimations.fadeOut(progressBar);
        ViewAnimations.fadeOut(errorView);
        if (recyclerView != null) {
            FreestyleSessionsAdapter adapter = (FreestyleSessionsAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setItems(sessions, purchase);
                // The receiver is only needed when there are favorites that could be removed;
                // registerFavoriteReceiver ignores repeat calls.
                if (room.isFavorites() && !sessions.isEmpty()) {
                    registerFavoriteReceiver();
                }
            }
            recyclerView.removeOnItemTouchListener(errorTouchListener);
            ViewAnimations.fadeIn(recyclerView);
        }
    }

    private void registerFavoriteReceiver() {
        if (favoriteReceiver != null) {
            return;
        }
        favoriteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String templateId;
                // A missing status extra counts as favorite, so it clears the pending id instead
                // of marking anything for removal.
                boolean favorite = intent.getBooleanExtra("EXTRA_FAVORITE_STATUS", true);
                if (favorite) {
                    templateId = null;
                } else {
                    templateId = intent.getStringExtra("EXTRA_SESSION_TEMPLATE_ID");
                }
                setFavoriteTemplateId(templateId);
            }
        };
        BroadcastHelper.registerLocalReceiver(favoriteReceiver, new IntentFilter("ACTION_FAVORITE_STATUS_CHANGE"));
    }


    private void setFavoriteTemplateId(String templateId) {
        favoriteTemplateId = templateId;
    }

    protected void showError(Exception e) {
        if (errorView != null && e != null) {
            // The message depends on connectivity at the moment of failure, not on the exception's
            // type.
            if (!NetworkUtils.isConnected()) {
                errorView.setTitle(R.string.freestyle_selection_error_view_title_offline);
                errorView.setDescription(R.string.freestyle_selection_error_view_description_offline);
            } else {
                errorView.setTitle(R.string.freestyle_selection_error_view_title_unexpected);
                errorView.setDescription(R.string.freestyle_selection_error_view_description_unexpected);
            }

            errorView.showDelayed(getResources().getInteger(R.integer.fs_core_reveal_duration));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BroadcastHelper.unregisterLocalReceiver(favoriteReceiver);
    }

    /**
     * This Layout manager prevents child views to be recycled too fast.
     */
    private static class FreestyleLayoutManager extends GridLayoutManager {

        /**
         * Measures the list's visible vertical space for getExtraLayoutSpace.
         */
        private final OrientationHelper orientationHelper;

        FreestyleLayoutManager(Context context) {
            super(context, context.getResources().getInteger(R.integer.freestyle_selection_span_count));
            orientationHelper = OrientationHelper.createVerticalHelper(this);
        }

        @Override
        protected int getExtraLayoutSpace(RecyclerView.State state) {
            // Lays out an extra half of the visible height, for example 800 px for a 1600 px list;
            // before the first layout the size is 0 and the default applies.
            int totalSpace = orientationHelper.getTotalSpace() / 2;
            return totalSpace <= 0 ? super.getExtraLayoutSpace(state) : totalSpace;
        }
    }

}

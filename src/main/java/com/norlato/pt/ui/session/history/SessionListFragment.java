/*
 * Shows the signed-in user's sessions as a paged list. loadNextPage runs a UserSessionsTask with
 * the current cursor and a page size of 20. loadCallback collects the results in pendingSessions
 * and keeps requesting pages while a page is empty or the rows would still fit on screen; it then
 * flushes them into SessionListAdapter and arms the endless scroll listener for later pages. An
 * empty result shows placeholder rows with an empty-state message, and a failure shows either an
 * error view over placeholders or a retry snackbar. pageCursor, remainingCount and loadError are
 * shared by the callback, the scroll listener and the update and network listeners, which reset or
 * retry loading.
 */
package com.norlato.pt.ui.session.history;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.update.SessionUpdate;
import com.norlato.api.domain.update.Update;
import com.norlato.api.domain.update.UpdateObjectType;
import com.norlato.api.exception.NotFoundException;
import com.norlato.core.logging.Logger;
import com.norlato.core.network.NetworkChangeMonitor;
import com.norlato.core.network.NetworkUtils;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.core.utils.DimensionUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.common.LoadingView;
import com.norlato.pt.ui.common.SnackbarHelper;
import com.norlato.pt.ui.home.dashboard.SimpleViewHolder;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.pt.ui.utils.RecyclerViewErrorTouchListener;
import com.norlato.state.ApplicationState;
import com.norlato.state.UpdatesManager;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.sessions.UserSessionsTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SessionListFragment extends BaseFragment {

  private static final String TAG = "SessionListFragment";

  /**
   * Both the number of sessions requested per page and the number of placeholder rows shown for
   * the empty and error states.
   */
  private static final int PAGE_SIZE = 20;

  private RecyclerView recyclerView;
  private LoadingView loadingView;
  private View errorView;

  private TextView errorTitleView;
  private TextView errorDescriptionView;

  private Snackbar snackbar;

  /**
   * Set by showError and cleared at the start of every load. While it is set, needLoad stops the
   * scroll listener from paging.
   */
  private Exception loadError;
  /**
   * Cursor for the next request: the lastSessionId of the previous result, or null to start from
   * the first page.
   */
  private String pageCursor;
  /**
   * The count from the last result. -1 means nothing has loaded since the last reset, and 0 means
   * there are no more pages to request.
   */
  private int remainingCount = -1;
  /**
   * Sessions received but not yet shown. Several pages can gather here before the list is updated,
   * and sessions already present by equals are skipped.
   */
  private List<Session> pendingSessions = new ArrayList<>();
  private final RecyclerViewErrorTouchListener errorTouchListener =
          new RecyclerViewErrorTouchListener();

  private final NetworkChangeMonitor networkListener = new NetworkChangeMonitor(
          new NetworkChangeMonitor.NetworkChangeListener() {
            @Override public void onNetworkChanged() {
            }

            @Override public void onDisconnected() {
            }

            @Override public void onConnected() {
              // The field snackbar is only set by showNoNetworkSnackbar, so reconnecting retries
              // only after a no-network failure while items are on screen. The snackbar is
              // dismissed before the reload.
              if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
                loadNextPage();
              }
            }
          }, TAG);

  private final UpdatesManager.UpdateListener updateListener =
          new UpdatesManager.UpdateListener(UpdateObjectType.SESSION) {
            @Override public void onUpdates(List<Update> updates) {
              // reload
              for (Update u : updates) {
                // check if session completed.
                Session session = ((SessionUpdate) u).getObject();
                // Only a completed session restarts the list: the cursor and count are reset, the
                // adapter is emptied, and loading starts again from the first page. Each completed
                // session in one batch starts its own reload.
                if (session != null && session.isCompleted()) {
                  remainingCount = -1;
                  pageCursor = null;
                  SessionListAdapter adapter = (SessionListAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                    adapter.setItems(Collections.emptyList());
                  }
                  reloadData();
                }
              }
            }
          };

  private EndlessRecyclerScrollListener scrollListener = new EndlessRecyclerScrollListener() {

    @Override protected boolean needLoad() {
      // remainingCount is -1 before the first result, which still allows a load. Paging stops
      // after a result reports 0 or while a load error is pending.
      return remainingCount != 0 && loadError == null;
    }

    @Override public void onLoadMore() {
      if (recyclerView != null) {
        SessionListAdapter adapter = (SessionListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          // The footer progress row is shown before the request, so a loading row appears at the
          // end of the list.
          adapter.showProgress();
        }
      }
      loadNextPage();
    }
  };

  private TaskListener<UserSessionsTask.Result> loadCallback =
          new TaskListener<UserSessionsTask.Result>() {
            @Override protected void onStart() {
              super.onStart();
              // Shows the full-screen loading view for an empty list, or the footer progress row
              // for a list that already has items.
              updateLoadingIndicator();
            }

            @Override protected void onSuccess(UserSessionsTask.Result result) {
              super.onSuccess(result);
              // Clears the scroll listener's loading flag first, so a later scroll can request the
              // following page.
              scrollListener.notifyLoaded();

              remainingCount = result.count;
              pageCursor = result.lastSessionId;
              for (Session session : result.sessions) {
                // contains relies on Session.equals, so a session returned on two pages is kept
                // once.
                if (!pendingSessions.contains(session)) {
                  pendingSessions.add(session);
                }
              }

              // Example: the first page brings 20 sessions and the result count is 5. If the
              // visible rows plus 20 rows of the 56 dimension fit the list height, another page is
              // fetched before anything is shown. Otherwise the footer is hidden and the 20
              // sessions are displayed.
              if (remainingCount > 0) {
                // A page with no sessions, while more remain, is skipped by requesting the next
                // page at once.
                boolean allAbandoned = allSessionsAbandoned(result);
                if (allAbandoned || hasSpaceFor(pendingSessions.size())) {
                  loadNextPage();
                } else {
                  hideListProgress();
                  flushPendingSessions();
                }
              } else {
                // No more pages: the footer row is removed and the pending items are shown.
                // showEmptyState then acts only if the adapter is still empty.
                removeListProgress();
                flushPendingSessions();
                showEmptyState();
              }
            }

            @Override protected void onFailure(Exception e) {
              super.onFailure(e);
              scrollListener.notifyLoaded();
              // Whatever was collected is shown first, so showError and showEmptyState see the
              // real item count when they choose what to display.
              removeListProgress();
              flushPendingSessions();

              // NotFoundException is shown as having no sessions, not as an error.
              if (e instanceof NotFoundException) {
                showEmptyState();
              } else {
                showError(e);
              }
            }
          };

  private View.OnClickListener scrollToTopListener = new View.OnClickListener() {
    @Override public void onClick(View view) {
      if (recyclerView != null) {
        recyclerView.smoothScrollToPosition(0);
      }
    }
  };

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
          @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.f_user_session_list, container, false);
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    recyclerView = view.findViewById(R.id.list_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    // Each added row starts its own slide-in-from-bottom animation with deceleration, instead of
    // the animator's default.
    recyclerView.setItemAnimator(new DefaultItemAnimator() {
      @Override public boolean animateAdd(RecyclerView.ViewHolder holder) {
        Animation animation = AnimationUtils.makeInChildBottomAnimation(getContext());
        animation.setInterpolator(new DecelerateInterpolator());
        holder.itemView.startAnimation(animation);
        return true;
      }
    });
    // Created before the first load. loadNextPage and most helpers return early while no adapter
    // is set.
    recyclerView.setAdapter(new SessionListAdapter(getActivity()));

    loadingView = view.findViewById(R.id.user_sessions_loading);
    loadingView.setText(R.string.profile_sessions_loading);

    errorView = view.findViewById(R.id.error_view);
    errorTitleView = view.findViewById(R.id.error_view_title);
    errorDescriptionView = view.findViewById(R.id.error_view_description);

    // Tapping the bottom navigation item of the current screen scrolls this list to the top.
    getNorlaToActivity().getBottomNavigationView()
            .setSameScreenNavItemClickListener(scrollToTopListener);

    // Resets the paging state, so a recreated view loads again from the first page.
    pageCursor = null;
    remainingCount = -1;
    reloadData();
  }

  @Override public void onStart() {
    super.onStart();

    // Updates and network changes are only observed between onStart and onStop.
    UpdatesManager.getInstance().addListener(updateListener);

    networkListener.start();
  }

  @Override public void onStop() {
    super.onStop();

    UpdatesManager.getInstance().removeListener(updateListener);

    networkListener.stop();
  }

  @Override public void reloadData() {
    super.reloadData();
    // Nothing is requested while no user is logged in.
    if (ApplicationState.getInstance().isLoggedIn()) {
      loadNextPage();
    }
  }

  @Override public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // getNorlaToActivity can be null here. The scroll-to-top listener is registered again only
    // when this page becomes visible and an activity is present.
    if (isVisibleToUser && getNorlaToActivity() != null) {
      getNorlaToActivity().getBottomNavigationView()
          .setSameScreenNavItemClickListener(scrollToTopListener);
    }
  }

  //=================================================================================
  // Load list of items

  /** Load the list of items, returned in the callback. */
  private void loadNextPage() {
    // Until onViewCreated has set up the list and its adapter there is nothing to fill, so no task
    // is started.
    if (recyclerView == null || recyclerView.getAdapter() == null) {
      return;
    }

    // Clearing the error lets needLoad allow paging again after this request.
    loadError = null;
    getTasks().execute(new UserSessionsTask(pageCursor, PAGE_SIZE), loadCallback);
  }

  /**
   * Check can both footer type and new view size will fit in recyclerview
   *
   * @param estimatedNewViewsCount Number of items that will be added to the current list
   * @return true if can both footer and new view size will fit in recyclerview size otherwise false
   */
  private boolean hasSpaceFor(int estimatedNewViewsCount) {
    // Adds up the measured heights of the visible children, then adds one list_item_height_56 for
    // each new row, and compares the total with the list's height. Example: with the dimension at
    // 56 px, visible rows totalling 300 px and 5 new rows give 300 + 280 = 580, which fits a 600
    // px list.
    boolean result = false;
    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
    if (layoutManager != null) {
      // When nothing is laid out, both calls give -1, no child is found, and no height is added.
      int firstVisibleIndex = layoutManager.findFirstVisibleItemPosition();
      int lastVisibleIndex = layoutManager.findLastVisibleItemPosition();
      int childHeight, childsHeight = 0;
      for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {
        View child = layoutManager.findViewByPosition(i);
        if (child != null) {
          childHeight = child.getMeasuredHeight();
          if (childHeight > 0) {
            childsHeight += childHeight;
          }
        }
      }
      int childHeight56 = (int) getResources().getDimension(R.dimen.list_item_height_56);
      int allItemSize = childsHeight + (childHeight56 * estimatedNewViewsCount);
      // The second test fails only when the list is empty and the estimate is 0, so zero rows
      // never count as fitting.
      result = allItemSize <= recyclerView.getMeasuredHeight()
              && layoutManager.getItemCount() + estimatedNewViewsCount > 0;
    }
    return result;
  }

  private boolean allSessionsAbandoned(UserSessionsTask.Result result) {
    // Only a non-null, empty page counts. A null list gives false.
    boolean allSessionsAreAbandoned = result.sessions != null && result.sessions.size() == 0;
    Logger.debug(TAG, "allSessionsAreAbandoned=%s, size=%s", allSessionsAreAbandoned,
            result.sessions != null ? result.sessions.size() : 0);
    return allSessionsAreAbandoned;
  }

  private void updateLoadingIndicator() {
    if (errorView != null) {
      // Any error or empty-state message is faded out at the start of every load.
      ViewAnimations.fadeOut(errorView);
    }

    if (recyclerView != null && recyclerView.getAdapter() != null) {
      // Check no items
      if (recyclerView.getAdapter().getItemCount() < 1) {
        if (loadingView != null) {
          loadingView.show();
        }
      } else {
        // Add loading list progress for another loading state
        SessionListAdapter adapter = (SessionListAdapter) recyclerView.getAdapter();
        if (adapter.getItemCount() > 0) {
          adapter.showProgress();
        }
      }
    }
  }

  private void flushPendingSessions() {
    // Besides appending, this leaves the placeholder state: errorTouchListener is removed, the
    // normal background is restored and the scroll listener is attached for paging.
    if (pendingSessions.size() > 0) {
      if (recyclerView != null) {
        appendSessions(pendingSessions);
        recyclerView.removeOnItemTouchListener(errorTouchListener);
        recyclerView.setBackgroundResource(R.color.light1);
        recyclerView.addOnScrollListener(scrollListener);
      }
      // Cleared even when there is no list, so pending items are dropped in that case.
      pendingSessions.clear();
    }
  }

  private void showPlaceholderRows() {
    // Fills the list with PAGE_SIZE blank rows behind the empty or error message.
    // errorTouchListener is added here and removed when real sessions are flushed.
    appendSessions(createPlaceholderSessions());
    // set list placeholders background
    recyclerView.setBackgroundResource(R.color.light2);
    // The list starts fully transparent and animates to full opacity.
    recyclerView.setAlpha(0f);
    recyclerView.addOnItemTouchListener(errorTouchListener);
    recyclerView.setVisibility(View.VISIBLE);
    recyclerView.animate().alpha(1f);
  }

  private void showEmptyState() {
    if (recyclerView == null) {
      return;
    }
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    // Only an empty list gets the empty state; a list that already has items is left unchanged.
    if (adapter == null || adapter.getItemCount() >= 1) {
      return;
    }

    showPlaceholderRows();
    if (errorView != null) {
      // show error view message with delay
      ViewAnimations.fadeInAfter(errorView,
              getResources().getInteger(R.integer.dashboard_cards_animation_start_delay));
      setErrorTitle(R.string.profile_sessions_empty_title);
      setErrorDescription(R.string.profile_sessions_empty_description);
    }
  }

  private void setErrorTitle(@StringRes int id) {
    if (errorTitleView != null) {
      errorTitleView.setText(id);
    }
  }

  private void setErrorDescription(@StringRes int id) {
    if (errorDescriptionView != null) {
      errorDescriptionView.setText(id);
    }
  }

  /** Show a load error, as the error view for an empty list or as a snackbar otherwise. */
  private void showError(Exception error) {
    if (recyclerView == null) {
      return;
    }

    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    // Stored before choosing the display. This also blocks paging through needLoad until the next
    // load clears it.
    loadError = error;
    // A list that has items keeps them visible and shows a snackbar; an empty list gets the full
    // error view.
    if (adapter == null || adapter.getItemCount() >= 1) {
      if (!NetworkUtils.isConnected()) {
        showNoNetworkSnackbar();
      } else {
        showErrorSnackbar();
      }
    } else {
      showErrorView();
    }
  }

  private void showNoNetworkSnackbar() {
    //Show no network error in a SnackBar over the list
    snackbar = SnackbarHelper
            .makeSnackbar(getContext(), recyclerView, R.string.error_no_network, Snackbar.LENGTH_INDEFINITE);
    snackbar.setAction(R.string.retry, v -> {
      snackbar.dismiss();
      loadNextPage();
    });
    snackbar.show();
  }

  private void showErrorSnackbar() {
    // Held only in a local variable, so networkListener never sees this snackbar; only its retry
    // action reloads.
    final Snackbar snackbar = SnackbarHelper
            .makeSnackbar(getContext(), recyclerView,
                    ErrorMessages.getErrorMessage((Context) getActivity(), loadError),
                    Snackbar.LENGTH_INDEFINITE);
    snackbar.setAction(R.string.retry, v -> {
      snackbar.dismiss();
      loadNextPage();
    });
    snackbar.show();
  }

  /** Show the error view over placeholder rows, with a no network or an unexpected error message. */
  private void showErrorView() {
    // show error placeholder rows
    showPlaceholderRows();
    if (errorView != null) {
      // if it's the first list request, return the error page by fade in
      ViewAnimations.fadeIn(errorView);

      // Whether the device is offline is checked when the view is shown, not taken from the
      // exception type.
      if (!NetworkUtils.isConnected()) {
        setErrorTitle(R.string.error_view_title_no_network);
        setErrorDescription(R.string.profile_sessions_error_view_description_no_network);
      } else {
        setErrorTitle(R.string.error_view_title_unexpected);
        setErrorDescription(R.string.error_view_description_unexpected);
      }
    }
  }

  private List<Session> createPlaceholderSessions() {
    // Builds PAGE_SIZE default-constructed sessions, used only as blank placeholder rows.
    List<Session> result = new ArrayList<>(PAGE_SIZE);
    int i = 0;
    while (i < PAGE_SIZE) {
      result.add(new Session());
      i++;
    }
    return result;
  }

  private void appendSessions(List<Session> items) {
    if (items != null) {
      SessionListAdapter adapter = (SessionListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        // The first batch into an empty adapter replaces its contents and animates the whole list
        // in; later batches are appended. The loading view is hidden only when that first batch is
        // non-empty.
        if (adapter.items.size() == 0) {
          // started to load sessions after empty state
          if (items.size() > 0 && loadingView != null) {
            loadingView.hide();
          }
          adapter.setItems(items);
          // first session items are displayed with an animation
          Animation animation = AnimationUtils.makeInChildBottomAnimation(getActivity());
          animation.setInterpolator(new DecelerateInterpolator());
          recyclerView.startAnimation(animation);
          recyclerView.setVisibility(View.VISIBLE);
        } else {
          // all other items are appended
          adapter.addItems(items);
        }
      }
    }
  }

  /**
   * Keeps the footer row but makes its spinner invisible, so the item count and positions stay the
   * same. removeListProgress takes the row out instead.
   */
  private void hideListProgress() {
    if (recyclerView == null || recyclerView.getAdapter() == null) {
      return;
    }
    ((SessionListAdapter) recyclerView.getAdapter()).hideProgress();
  }

  private void removeListProgress() {
    if (recyclerView == null || recyclerView.getAdapter() == null) {
      return;
    }
    ((SessionListAdapter) recyclerView.getAdapter()).removeProgress();
  }

  //=================================================================================
  // Pagination

  private static abstract class EndlessRecyclerScrollListener
          extends RecyclerView.OnScrollListener {

    /**
     * Taken from the layout manager on the latest scroll event.
     */
    int totalItemCount;
    int lastVisible;

    /**
     * Set when a page is requested and cleared by notifyLoaded, so continued scrolling doesn't
     * start a second request.
     */
    private boolean loading = false;

    /**
     * How many rows before the end loading begins. 0 means it begins only when the last row is
     * visible.
     */
    private int visibleThreshold = 0;

    public EndlessRecyclerScrollListener(int visibleThreshhold) {
      this.visibleThreshold = visibleThreshhold;
    }

    public EndlessRecyclerScrollListener() {
      this(0);
    }

    @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      super.onScrolled(recyclerView, dx, dy);

      LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
      if (llm != null) {
        totalItemCount = llm.getItemCount();
        lastVisible = llm.findLastVisibleItemPosition();

        // Example: with 21 items (20 sessions plus the footer) and a threshold of 0, loading
        // begins once position 20 is the last visible.
        if (!loading && lastVisible >= totalItemCount - 1 - visibleThreshold) {
          if (needLoad()) {
            // Only downward scrolls load, so scroll events with dy of 0 and upward scrolls never
            // start a request.
            if (dy > 0) {
              loading = true;
              Logger.debug(TAG, "onLoadMore()");
              onLoadMore();
            }
          }
        }
      }

    }

    /**
     * Must be called after every load, successful or failed, or paging stays blocked.
     */
    public void notifyLoaded() {
      loading = false;
    }

    protected abstract boolean needLoad();

    public abstract void onLoadMore();
  }

  //=================================================================================
  // Adapters

  interface SessionClickListener {

    /**
     * pressX and pressY are the raw screen coordinates of the touch that picked the row.
     */
    void onSessionClick(Session session, int pressX, int pressY);
  }

  private static class SessionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
          implements SessionClickListener {

    /**
     * View type of the footer progress row. Every other row uses the type from super, which
     * RecyclerView.Adapter returns as 0.
     */
    private static final int LOADING_VIEW_TYPE = 100;

    /**
     * showLoading says whether the footer row is counted at all; isProgressVisible says whether
     * its spinner is drawn.
     */
    private boolean showLoading = false;
    private boolean isProgressVisible;
    private final List<Session> items = new ArrayList<>();
    private Context context;

    public SessionListAdapter(Context context) {
      this.context = context;
    }

    public void showProgress() {
      // With no footer row yet, the row is inserted after the last session and bound with the
      // current isProgressVisible. While the row exists, a call sets isProgressVisible and rebinds
      // the row.
      int pos = getProgressPosition();
      if (!showLoading) {
        showLoading = true;
        notifyItemInserted(pos);
      } else if (!isProgressVisible) {
        isProgressVisible = true;
        notifyItemChanged(pos);
      }
    }

    public void removeProgress() {
      // Does nothing when no footer row exists, so repeated calls are harmless.
      if (showLoading) {
        showLoading = false;
        notifyItemRemoved(getProgressPosition());
      }
    }

    public void hideProgress() {
      if (showLoading && isProgressVisible) {
        isProgressVisible = false;
        notifyItemChanged(getProgressPosition());
      }
    }

    private int getProgressPosition() {
      // The footer always sits right after the last session.
      return items.size();
    }

    public void setItems(Collection<Session> items) {
      this.items.clear();
      // Copies the elements, so the caller clearing its own list afterwards, as
      // flushPendingSessions does with pendingSessions, leaves the adapter unchanged.
      this.items.addAll(new ArrayList<>(items));
      notifyDataSetChanged();
    }

    public void addItems(List<Session> newItems) {
      // Example: 20 items and a batch of 5, 2 of which are already present, give 3 rows inserted
      // at positions 20 to 22.
      final int oldSize = items.size();
      for (Session item : newItems) {
        if (!items.contains(item)) {
          items.add(item);
        }
      }
      // only the items actually added are reported as inserted
      notifyItemRangeInserted(oldSize, items.size() - oldSize);
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      RecyclerView.ViewHolder holder;

      switch (viewType) {
        case LOADING_VIEW_TYPE:
          ProgressBar progressBar = new ProgressBar(parent.getContext());
          // 16dp of padding on each side around the indeterminate spinner.
          int padding = (int) DimensionUtils.dpToPx(16f);
          progressBar.setPadding(padding, padding, padding, padding);
          progressBar.setIndeterminate(true);
          progressBar.setLayoutParams(
                  new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                          ViewGroup.LayoutParams.WRAP_CONTENT));
          holder = new SimpleViewHolder(progressBar);
          break;
        default:
          SessionItemView itemView = SessionItemView.create(parent.getContext());
          itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                  ViewGroup.LayoutParams.WRAP_CONTENT));
          holder = new SessionViewHolder(itemView);
      }
      return holder;
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      if (holder == null) {
        return;
      }

      int viewType = getItemViewType(position);
      if (viewType == LOADING_VIEW_TYPE) {
        // INVISIBLE keeps the footer's height, so hiding the spinner doesn't move the rows.
        holder.itemView.setVisibility(isProgressVisible ? View.VISIBLE : View.INVISIBLE);
      } else {
        Session session = items.get(position);
        ((SessionViewHolder) holder).setSessionData(session, this);
      }
    }

    @Override public int getItemViewType(int position) {
      // A row is the footer only at the position after the last session, and only while
      // showLoading is set.
      return position == getProgressPosition() && showLoading ? LOADING_VIEW_TYPE
              : super.getItemViewType(position);
    }

    @Override public int getItemCount() {
      return items.size() + (showLoading ? 1 : 0);
    }

    @Override public void onSessionClick(Session session, int pressX, int pressY) {
      // Opens the details screen with the touch point, which that screen passes to its fragment as
      // the animation point.
      SessionDetailsActivity.startMe(context, session.getId(), pressX, pressY);
    }

    //=================================================================================
    // View holders

    private static class SessionViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnTouchListener {

      private final SessionItemView itemView;
      private Session session;
      private SessionClickListener listener;

      public SessionViewHolder(View itemView) {
        super(itemView);
        this.itemView = (SessionItemView) itemView;
        itemView.setOnClickListener(this);
        itemView.setOnTouchListener(this);
      }

      public void setSessionData(Session session, SessionClickListener listener) {
        this.session = session;
        this.listener = listener;
        itemView.setSessionData(session);
      }

      @Override public void onClick(View view) {
      }

      @Override public boolean onTouch(View v, MotionEvent event) {
        // The session is opened on the touch's ACTION_UP, where the raw coordinates are available.
        // Returning false leaves the event to the view's normal touch and click handling.
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
          listener.onSessionClick(session, (int) event.getRawX(), (int) event.getRawY());
        }
        return false;
      }
    }
  }
}

/*
 * Shows one session in detail, with a summary header and a list of the session's interactive
 * components. onCreate reads the session and user ids from the arguments. onViewCreated binds the
 * views and starts reloadData, which loads the session and, only after that succeeds, its
 * components. The loaded session is kept in a field that the component click listener, the share
 * menu and the header animation all read, so those do their work only once it is set. The nested
 * Builder writes the argument bundle that loadArguments reads back.
 */
package com.norlato.pt.ui.session.history;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.user.User;
import com.norlato.core.ui.ProgressDialogFragment;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.core.ui.WindowUtils;
import com.norlato.nfc.NfcController;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.common.ErrorView;
import com.norlato.pt.ui.common.LoadingView;
import com.norlato.pt.ui.session.ComponentPreviewActivity;
import com.norlato.pt.ui.session.SessionBackgroundLoader;
import com.norlato.pt.ui.session.SessionComponentsAdapter;
import com.norlato.pt.ui.session.SessionInfoView;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.core.network.NetworkUtils;
import com.norlato.state.ApplicationState;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.misc.ShortUrlTask;
import com.norlato.tasks.sessions.ComponentList;
import com.norlato.tasks.sessions.SessionComponentsTask;
import com.norlato.tasks.sessions.SessionTask;
import com.norlato.utils.ShareUtils;

import java.util.List;
import java.util.Objects;

/**
 * Fragment for the session details screen. Displays the details of the session with a summary.
 */
public class SessionDetailsFragment extends BaseFragment {

    /**
     * Binds the session's background image into headerBackground and reports when the image has
     * loaded, which is what starts the header fade-in.
     */
    private SessionBackgroundLoader headerLoader;
    private ImageView headerBackground;
    private ProgressBar progressBar;
    private View appbarShadow;
    private LoadingView componentsProgress;
    private View infoContainer;
    private SessionInfoView infoView;
    private SessionDetailsComponentsAdapter componentsAdapter;
    private RecyclerView componentsList;
    private ErrorView errorView;
    private Toolbar toolbar;
    private TextView topTitle;

    /**
     * Null until the first successful load, and set only by showSession; the share action,
     * component clicks and animateHeader all rely on it.
     */
    private Session session;
    /**
     * Either id stays null when the arguments lack it; a null userId skips the user check in
     * reloadData.
     */
    private String sessionId;
    private String userId;

    /**
     * Gets the session's web URL as its beam URI once a session is loaded; it is enabled against
     * the host activity in onViewCreated.
     */
    private final NfcController nfcController = new NfcController();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the system never calls onCreateOptionsMenu or onOptionsItemSelected, and
        // the share item would not appear.
        setHasOptionsMenu(true);
        // Arguments are read here, before any view exists, because reloadData needs sessionId and
        // userId.
        loadArguments();
    }

    protected void loadArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // SESSION_ID is the key Builder.build writes; a missing key leaves the field null.
            sessionId = args.getString("SESSION_ID");
            userId = args.getString("EXTRA_USER_ID");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_session_details, container, false);
    }

    @CallSuper
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar is set up before bindViews because adjustToolbarHeight, which bindViews
        // schedules, resizes the toolbar field.
        setupToolbar(view);
        bindViews(view);
        nfcController.enable(getActivity());
        // Loading starts only after every view is bound, since the task callbacks touch
        // progressBar, errorView and the adapter.
        reloadData();
    }

    /**
     * Installs the layout's toolbar as the activity's action bar with an up arrow, after pushing
     * it below the status bar.
     */
    protected void setupToolbar(View view) {
        toolbar = view.findViewById(R.id.session_details_toolbar);
        if (toolbar != null) {
            WindowUtils.setStatusBarTopMargin(toolbar);
            NorlaToActivity activity = getNorlaToActivity();
            activity.setSupportActionBar(toolbar);
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    private void bindViews(View view) {
        headerBackground = view.findViewById(R.id.session_details_header_background);
        headerLoader = new SessionBackgroundLoader(headerBackground);

        progressBar = view.findViewById(R.id.session_details_progress);

        appbarShadow = view.findViewById(R.id.appbar_shadow);

        componentsProgress = view.findViewById(R.id.session_details_components_progress);

        infoContainer = view.findViewById(R.id.session_details_info_container);
        infoView = view.findViewById(R.id.session_details_info_view);

        componentsAdapter = new SessionDetailsComponentsAdapter();
        // session is null on a fresh view, so items start clickable; showSession sets the real
        // value once the lock state is known.
        componentsAdapter.setClickable(session == null || !session.isLocked());
        componentsAdapter.setOnItemClickListener(new SessionComponentsAdapter.OnComponentClickListener() {
            @Override
            public void onComponentClick(SessionComponent component) {
                // The lock is checked again at click time, so a locked session never opens a
                // preview even if a click gets through.
                if(!session.isLocked()) {
                    ComponentPreviewActivity.startMe(getActivity(), session, component);
                }
            }
        });

        componentsList = view.findViewById(R.id.session_details_list);
        componentsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        componentsList.setAdapter(componentsAdapter);

        errorView = view.findViewById(R.id.session_details_error);
        // Links the error view to this fragment; onDestroyView clears the link.
        errorView.setTarget(this);

        topTitle = view.findViewById(R.id.session_details_top_title);
        topTitle.setText(R.string.session_summary);
        WindowUtils.addStatusBarTopMargin(topTitle);

        // The title text is set just above, so the measured height used for the toolbar includes
        // it.
        adjustToolbarHeight();

        componentsProgress.setLoading(false);
    }

    /**
     * Resizes the toolbar to fit the title after layout has measured it. The listener removes
     * itself after its first run, so each call adjusts the toolbar once. It is called from
     * bindViews and again from onCreateOptionsMenu after the menu is inflated.
     */
    private void adjustToolbarHeight() {
        topTitle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int topTextHeight = topTitle.getMeasuredHeight();
                int smallToolbarHeight = getResources().getDimensionPixelOffset(R.dimen.action_bar_height);
                int toolbarBaseHeight = getResources().getDimensionPixelOffset(R.dimen.extended_toolbar_height);
                int topTextMargin = getResources().getDimensionPixelOffset(R.dimen.spacing_16);

                ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
                // Example: a 120 px title with a 56 px small bar, a 112 px base height and a 16 px
                // margin gives 120 - 56 + 112 + 16 = 192 px. A title of 56 px or less keeps the
                // base height.
                if(topTextHeight > smallToolbarHeight){
                    lp.height = topTextHeight - smallToolbarHeight + toolbarBaseHeight + topTextMargin;
                }else{
                    lp.height = toolbarBaseHeight;
                }
                toolbar.setLayoutParams(lp);
                // Removing the listener stops the setLayoutParams call above from re-running this
                // callback on every later layout pass.
                topTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void reloadData() {
        super.reloadData();

        User user = ApplicationState.getInstance().getUser();
        if (user != null) {
            if (this.userId != null && !Objects.equals(this.userId, user.getId())) {
                // This screen shows a session for a different user.
                // Redirect to Home screen.
                AppPathNavigator.openPathWithFlags(getActivity(), AppPaths.getHome(),
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                return;
            }

            boolean isRunOnBackground = true;
            getTasks().execute(new SessionTask(sessionId, isRunOnBackground), new TaskListener<Session>() {
                @Override
                protected void onStart() {
                    super.onStart();
                    int duration = getResources().getInteger(R.integer.fs_core_reveal_duration);
                    ViewAnimations.fadeInAfter(progressBar, duration);
                    errorView.hideDelayed(duration);
                }

                @Override
                protected void onSuccess(Session session) {
                    super.onSuccess(session);
                    // The parameter shadows the field; showSession stores it, and the failure
                    // check below and the share menu read that stored value.
                    showSession(session);
                    ViewAnimations.fadeOut(progressBar);
                    // Components are requested only after the session has arrived, for the same
                    // sessionId and limited to SessionComponent.INTERACTIVE_TYPES.
                    getTasks().execute(new SessionComponentsTask(sessionId, SessionComponent.INTERACTIVE_TYPES),
                            new TaskListener<ComponentList>() {
                                @Override
                                protected void onStart() {
                                    super.onStart();
                                    componentsProgress.startLoading();
                                }

                                @Override
                                protected void onSuccess(ComponentList componentList) {
                                    super.onSuccess(componentList);
                                    componentsProgress.stopLoading();
                                    // A null list stops the spinner but leaves whatever the list
                                    // already showed.
                                    if (componentList != null) {
                                        showComponents(componentList.components);
                                    }
                                }

                                @Override
                                protected void onFailure(Exception exception) {
                                    super.onFailure(exception);
                                    componentsProgress.stopLoading();
                                    int duration = getResources().getInteger(R.integer.fs_core_reveal_duration);
                                    // A failed components load shows the error view even though
                                    // the session header is already on screen.
                                    ErrorMessages.showErrorViewWithDelay(errorView, exception, duration);

                                }
                            });
                }

                @Override
                protected void onFailure(Exception exception) {
                    super.onFailure(exception);
                    componentsProgress.stopLoading();
                    // Display session retrieving error message only when there is no data loaded
                    if(session == null) {
                        int duration = getResources().getInteger(R.integer.fs_core_reveal_duration);
                        ErrorMessages.showErrorViewWithDelay(errorView, exception, duration);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the fragment link that bindViews set on the error view, because the view hierarchy
        // goes away here.
        errorView.clearTarget();
    }

    @CallSuper
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.f_session_details, menu);
        adjustToolbarHeight();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_share:
                // With no session loaded the item does nothing, but it still counts as handled
                // because result stays true.
                if(session != null){
                    // If no connection show error toast
                    if (!NetworkUtils.isConnected()) {
                        Toast.makeText(getActivity(), getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
                    } else {
                        // The session's web URL is shortened first, and the share goes out with
                        // the short URL; a progress dialog stays up until the request succeeds or
                        // fails.
                        getTasks().execute(new ShortUrlTask(session.getWebUrl()), new TaskListener<String>() {

                            @Override
                            protected void onStart() {
                                ProgressDialogFragment.showProgress(getActivity());
                            }

                            @Override
                            protected void onFailure(Exception exception) {
                                ProgressDialogFragment.hideProgress(getActivity());
                                Toast.makeText(getActivity(), ErrorMessages.getErrorMessage(getActivity(), exception), Toast.LENGTH_LONG).show();
                            }

                            @Override
                            protected void onSuccess(String shortUrl) {
                                ProgressDialogFragment.hideProgress(getActivity());
                                ShareUtils.shareSession(getActivity(), session, shortUrl);
                            }
                        });
                    }
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void showSession(Session session) {
        // Stored first because the image-loaded callback later runs animateHeader, which reads
        // this field.
        this.session = session;

        // An empty web URL leaves any earlier beam URI in place.
        if (!TextUtils.isEmpty(session.getWebUrl())) {
            nfcController.setBeamUri(Uri.parse(session.getWebUrl()));
        }

        componentsAdapter.setSession(session);
        componentsAdapter.setClickable(!session.isLocked());

        headerLoader.bind(session, new SessionBackgroundLoader.OnImageLoadedListener() {
            @Override
            public void onLoaded() {
                // Ensure the fragment is still added
                if(!isAdded() || isDetached())
                    return;
                animateHeader();
            }
        });
    }

    private void showComponents(List<SessionComponent> components) {
        if (componentsAdapter != null) {
            componentsAdapter.setComponents(components);
        }

        // Alpha below 1 means the list has not been revealed yet. Once animate sets it to 1, later
        // loads only swap the data and do not replay the animation.
        if (componentsList != null && componentsList.getAlpha() < 1) {
            // Run in-child animation if the list is transitioning from invisible to visible
            Animation inChildBottom = AnimationUtils.makeInChildBottomAnimation(getActivity());
            inChildBottom.setInterpolator(new DecelerateInterpolator());
            componentsList.startAnimation(inChildBottom);
            componentsList.animate().alpha(1);
        }
    }

    /**
     * Runs from the header image callback, so the info panel is filled with the session and faded
     * in only after the background image is ready.
     */
    private void animateHeader() {
        int duration = getResources().getInteger(R.integer.animation_duration);
        if (headerBackground != null) {
            AlphaAnimation alpha = new AlphaAnimation(0, 1);
            alpha.setDuration(duration);
            // Fill-after keeps the header at full opacity once the animation ends, rather than
            // going back to the view's own alpha.
            alpha.setFillAfter(true);
            headerBackground.startAnimation(alpha);
        }

        // The shadow fades in with no delay over the same duration as the header.
        ViewAnimations.fadeInWithDuration(appbarShadow, 0, duration);

        if (infoView != null) {
            infoView.setSession(session);
        }
        if (infoContainer != null) {
            infoContainer.animate().alpha(1).setDuration(duration);
        }
    }

    /**
     * Builds a fragment whose argument bundle carries SESSION_ID for loadArguments.
     */
    public static class Builder {
        private String sessionId;
        private int[] animationPoint;

        public Builder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder setAnimationPoint(int[] animationPoint) {
            // Arrays shorter than two are ignored and keep any earlier value; for example {10} is
            // dropped and {10, 20} is stored.
            if(animationPoint != null && animationPoint.length > 1) {
                this.animationPoint = animationPoint;
            }
            return this;
        }

        public SessionDetailsFragment build() {

            final Bundle extras = new Bundle();
            // A null or empty id writes no key, so loadArguments leaves sessionId null.
            if(!TextUtils.isEmpty(sessionId)) {
                extras.putString("SESSION_ID", sessionId);
            }
            if(animationPoint != null) {
                extras.putIntArray("EXTRA_ANIMATION_POINT", animationPoint);
            }

            SessionDetailsFragment fragment = new SessionDetailsFragment();
            fragment.setArguments(extras);
            return fragment;
        }
    }

}

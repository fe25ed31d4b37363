/*
 * Shows a workout session that another user shared, identified by an id and a token, and lets the
 * viewer start their own copy of it. reloadData chains three tasks: the shared session, then its
 * owner, then its interactive components. showSession loads either the session's template or the
 * viewer's program purchase, and the header image loader then calls showContent to reveal the
 * details and decide whether the action button appears. The button starts a freestyle session from
 * the template, duplicates the session into the viewer's program, or opens subscriptions, and a
 * successful purchase reloads everything. Data fetched by one callback is stored in fields and
 * read by later steps.
 */
package com.norlato.pt.ui.session.shared;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlato.analytics.AnalyticsManager.ViewActionEvent;
import com.norlato.api.SessionsApi;
import com.norlato.api.domain.purchase.ProgramPurchase;
import com.norlato.api.domain.session.CoachingType;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.SessionDescriptor;
import com.norlato.api.domain.session.SessionLoadResult;
import com.norlato.api.domain.user.User;
import com.norlato.api.exception.NotFoundException;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.core.ui.ProgressDialogFragment;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.core.ui.WindowUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.common.ErrorView;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.session.ComponentPreviewActivity;
import com.norlato.pt.ui.session.SessionBackgroundLoader;
import com.norlato.pt.ui.session.SessionBinders;
import com.norlato.pt.ui.session.SessionComponentsAdapter;
import com.norlato.pt.ui.session.SessionInfoView;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.pt.ui.utils.SpringInterpolator;
import com.norlato.state.ApplicationState;
import com.norlato.state.PurchaseManager;
import com.norlato.tasks.BackoffRetryPolicy;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.sessions.ComponentList;
import com.norlato.tasks.sessions.CurrentProgramSessionTask;
import com.norlato.tasks.sessions.CurrentSessionTask;
import com.norlato.tasks.sessions.DuplicateSessionTask;
import com.norlato.tasks.sessions.SharedSessionComponentsTask;
import com.norlato.tasks.sessions.SharedSessionTask;
import com.norlato.tasks.template.CreateSessionFromTemplateTask;
import com.norlato.tasks.template.GetTemplateTask;
import com.norlato.tasks.user.GetUserTask;

import java.util.List;

/**
 * Task callbacks fill the data fields below as results arrive, and later steps read those fields
 * back instead of receiving them as parameters.
 */
public class SharedSessionFragment extends BaseFragment {
    /**
     * Set only in readArguments and passed unchanged, together with the token, to both
     * shared-session tasks.
     */
    private String sessionId;
    private String token;
    /**
     * Written only in loadTemplate's success callback. setupActionButton reads it for sessions
     * with a template id and is reached on that path only after the callback has run, so it is
     * non-null there.
     */
    private SessionDescriptor template;
    /**
     * Written only when PurchaseManager delivers a purchase. It stays null on a purchase error,
     * and for program sessions setupActionButton then shows the premium preview instead of the
     * start action.
     */
    private ProgramPurchase purchase;
    /**
     * Null until showSession runs after the owner lookup succeeds; the clickable flag in bindViews
     * and the failure check in reloadData both depend on that.
     */
    private Session session;
    /**
     * The session owner, set by showTitle and read by showDescription for the fallback description
     * text.
     */
    private User user;

    private View appBarShadow;
    private View descriptionContainer;
    private TextView description;
    private View infoContainer;
    private TextView title;
    private Toolbar toolbar;
    private SessionInfoView sessionInfo;
    private RecyclerView componentsList;
    private View englishOnlyText;
    private ProgressBar progressBar;
    private ErrorView errorView;
    private FloatingActionButton actionButton;
    private SessionComponentsAdapter componentsAdapter;
    /**
     * Loads the session's header background and reports back through a listener, and that callback
     * is what triggers showContent.
     */
    private SessionBackgroundLoader headerPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        readArguments();
    }

    /**
     * The keys match those written by SharedSessionFragmentBuilder.build. A value the builder left
     * out because it was null or empty makes Bundle.getString return null, so the field stays
     * null.
     */
    protected void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            sessionId = args.getString("SESSION_ID");
            token = args.getString("EXTRA_TOKEN");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_shared_session, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Drops any start-anyway dialog still held by the fragment manager under the tags used in
        // startProgramSession and startFreestyleSession, so a rebuilt screen starts without one.
        FragmentUtils.remove(getFragmentManager(), "TAG_START_ANYWAY_DIALOG_PROGRAM");
        FragmentUtils.remove(getFragmentManager(), "TAG_START_ANYWAY_DIALOG_FREESTYLE");
        setupToolbar(view);
        bindViews(view);
        // The views must be bound before reloadData, because its callbacks use progressBar,
        // errorView, title and the adapter.
        reloadData();
    }

    /**
     * The up button and the status-bar margin are applied only when the toolbar exists in the
     * layout and the activity then reports a support action bar.
     */
    protected void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            getNorlaToActivity().setSupportActionBar(toolbar);
            resetTitle();
            ActionBar actionBar = getNorlaToActivity().getSupportActionBar();
            if (actionBar != null) {
                WindowUtils.setStatusBarTopMargin(toolbar);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Caches every view used later and creates the header loader and the component adapter. It
     * ends by measuring the title, so title and toolbar have to be assigned before
     * adjustHeaderHeight runs.
     */
    private void bindViews(View view) {
        ImageView headerImage = view.findViewById(R.id.shared_session_header_background);
        headerPresenter = new SessionBackgroundLoader(headerImage);
        infoContainer = view.findViewById(R.id.shared_session_info_container);
        sessionInfo = view.findViewById(R.id.shared_session_info);
        progressBar = view.findViewById(R.id.shared_session_progress);
        appBarShadow = view.findViewById(R.id.appbar_shadow);
        componentsAdapter = new SessionComponentsAdapter();
        componentsAdapter.setOnItemClickListener(new SessionComponentsAdapter.OnComponentClickListener() {
            @Override
            public void onComponentClick(SessionComponent component) {
                // The preview uses the session field as it is at click time, so it gets the loaded
                // session.
                ComponentPreviewActivity.startMe(getActivity(), session, component);
            }
        });
        // On first creation session is null, so the list starts clickable. showSession sets the
        // flag again from the loaded session and turns clicks off for audio coaching sessions.
        componentsAdapter.setClickable(session == null || !session.isAudioCoaching());
        componentsList = view.findViewById(R.id.shared_session_list);
        componentsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        componentsList.setAdapter(componentsAdapter);
        errorView = view.findViewById(R.id.shared_session_error);
        // Paired with clearTarget in onDestroyView.
        errorView.setTarget(this);
        actionButton = view.findViewById(R.id.shared_session_action);
        toolbar = view.findViewById(R.id.toolbar);
        title = view.findViewById(R.id.shared_session_top_title);
        descriptionContainer = view.findViewById(R.id.session_preview_description_container);
        description = view.findViewById(R.id.session_preview_description);
        WindowUtils.addStatusBarTopMargin(title);
        englishOnlyText = view.findViewById(R.id.english_only_text);
        adjustHeaderHeight();
    }

    @Override
    public void reloadData() {
        super.reloadData();

        if (ApplicationState.getInstance().getUser() != null) {

            getTasks().execute(new SharedSessionTask(sessionId, token),
                    new TaskListener<Session>() {
                        @Override
                        protected void onStart() {
                            super.onStart();
                            // The progress bar fades in and the error view hides over the same
                            // reveal duration, so a retry swaps one for the other.
                            int animationDuration =
                                    getResources().getInteger(R.integer.fs_core_reveal_duration);
                            ViewAnimations.fadeInAfter(progressBar, animationDuration);
                            errorView.hideDelayed(animationDuration);
                        }

                        @Override
                        protected void onSuccess(final Session session) {
                            super.onSuccess(session);
                            String userId = session.getUserId();
                            // The owner is fetched by the session's user id, and the session is
                            // shown only once the owner is known, so the title and description can
                            // use the owner's name.
                            getTasks().execute(new GetUserTask(userId),
                                    new TaskListener<User>() {
                                        @Override
                                        protected void onSuccess(User user) {
                                            super.onSuccess(user);
                                            if (user != null) {
                                                showTitle(user);
                                                showSession(session);
                                                loadComponents();
                                            } else {
                                                // A null owner removes the spinner but shows neither
                                                // content nor an error.
                                                ViewAnimations.fadeOut(progressBar);
                                            }
                                        }

                                        @Override
                                        protected void onFailure(Exception exception) {
                                            super.onFailure(exception);
                                            ViewAnimations.fadeOut(progressBar);
                                            ErrorMessages.showErrorViewWithDelay(errorView, exception,
                                                    getResources().getInteger(
                                                            R.integer.fs_core_reveal_duration));
                                        }
                                    }
                            );
                        }

                        @Override
                        protected void onFailure(Exception exception) {
                            super.onFailure(exception);
                            // This reads the fragment's session field, not a callback argument. On
                            // a reload after a session is already shown, a failure therefore
                            // leaves the existing content in place with no error view.
                            if (session == null) {
                                ViewAnimations.fadeOut(progressBar);
                                ErrorMessages.showErrorViewWithDelay(errorView, exception,
                                        getResources().getInteger(R.integer.fs_core_reveal_duration));
                            }
                        }
                    }
            );
        }
    }

    private void showTitle(User user) {
        this.user = user;
        // TextUtils.isEmpty treats a null name like an empty one, and both fall back to the
        // generic shared-session title instead of the name-formatted one.
        if (!TextUtils.isEmpty(this.user.getName())) {
            title.setText(String.format(getString(R.string.shared_session_screen_title_format),
                    this.user.getName()));
        } else {
            title.setText(R.string.shared_session);
        }
    }

    /**
     * Requests only components of SessionComponent.INTERACTIVE_TYPES. Either outcome removes the
     * progress bar; a failure shows no error view and leaves the list as it was.
     */
    private void loadComponents() {
        getTasks().execute(new SharedSessionComponentsTask(sessionId, token, SessionComponent.INTERACTIVE_TYPES),
                new TaskListener<ComponentList>() {
                    @Override
                    protected void onSuccess(ComponentList results) {
                        super.onSuccess(results);
                        ViewAnimations.fadeOut(progressBar);
                        if (results != null) {
                            showComponents(results.components);
                        }
                    }

                    @Override
                    protected void onFailure(Exception exception) {
                        super.onFailure(exception);
                        ViewAnimations.fadeOut(progressBar);
                    }
                }
        );
    }

    /**
     * Sizes the toolbar to fit a title that may wrap. Example in pixels: a title of 200 with an
     * action bar of 56, an extended toolbar of 128 and a margin of 16 gives 200 - 56 + 128 + 16 =
     * 288. A title of 40, no taller than the action bar, keeps the toolbar at 128.
     */
    private void adjustHeaderHeight() {
        if (title != null) {
            title.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on the first layout pass, so each call
                        // measures once. The isAdded check avoids calling getResources after the
                        // fragment has left its activity, which would throw.
                        title.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (isAdded() && !isDetached()) {
                            int titleViewHeight = title.getMeasuredHeight();
                            int actionBarHeight = getResources().getDimensionPixelOffset(R.dimen.action_bar_height);
                            int toolbarHeight = getResources().getDimensionPixelOffset(R.dimen.extended_toolbar_height);
                            int titleMargin = getResources().getDimensionPixelOffset(R.dimen.spacing_16);
                            ViewGroup.LayoutParams params = toolbar.getLayoutParams();
                            if (titleViewHeight > actionBarHeight) {
                                params.height = titleViewHeight - actionBarHeight + toolbarHeight + titleMargin;
                            } else {
                                params.height =toolbarHeight;
                            }
                            toolbar.setLayoutParams(params);
                        }
                    }
                });
        }
    }

    /**
     * The adapter always gets the new list. The entrance animation plays only while the list is
     * not fully opaque, so once it reaches alpha 1 later calls just replace the items.
     */
    private void showComponents(List<SessionComponent> components) {
        if (componentsAdapter != null) {
            componentsAdapter.setComponents(components);
        }
        if (componentsList != null && componentsList.getAlpha() < 1f) {
            Animation anim = AnimationUtils.makeInChildBottomAnimation(getActivity());
            anim.setInterpolator(new DecelerateInterpolator());
            componentsList.startAnimation(anim);
            componentsList.animate().alpha(1f);
        }
    }

    private void showSession(Session session) {
        this.session = session;
        // Fit-test sessions go straight to the header. Sessions with a template load the template
        // first, and all others load the purchase. Each of these paths reaches showHeader except a
        // failed template load.
        if (!session.isFitTest()) {
            if (session.hasTemplateId()) {
                loadTemplate();
            } else {
                loadPurchase();
            }
        } else {
            showHeader();
        }
        // Re-applies the clickable flag from the loaded session.
        componentsAdapter.setClickable(!session.isAudioCoaching());
        new ViewActionEvent("Shared Session - Presented")
                .put("session_id", session.getId())
                .put("session_name", session.getName())
                .send();
    }

    /**
     * The header is shown whether or not a purchase arrives; an error only leaves purchase null,
     * which later selects the premium preview.
     */
    private void loadPurchase() {
        PurchaseManager.getInstance().fetchPurchase(new PurchaseManager.PurchaseListener() {
            @Override
            public void onPurchaseLoaded(ProgramPurchase purchase) {
                SharedSessionFragment.this.purchase = purchase;
                showHeader();
            }

            @Override
            public void onPurchaseError(Exception exception) {
                showHeader();
            }
        });
    }

    /**
     * showHeader is called only after the template field is set, which is what keeps
     * setupActionButton and startFreestyleSession from reading a null template.
     */
    private void loadTemplate() {
        getTasks().execute(new GetTemplateTask(session.getTemplateId()),
                new TaskListener<SessionDescriptor>() {
                    @Override
                    protected void onSuccess(SessionDescriptor result) {
                        super.onSuccess(result);
                        template = result;
                        showHeader();
                        SessionBinders.bindAudioVisibility(englishOnlyText, template);
                    }

                    @Override
                    protected void onFailure(Exception exception) {
                        super.onFailure(exception);
                        // The header stays unbound, so the error view offers the retry, online or
                        // offline.
                        ErrorMessages.showErrorView(errorView, exception);
                    }
                });
    }

    /**
     * showContent runs from the loader's onLoaded callback rather than directly.
     */
    private void showHeader() {
        headerPresenter.bind(session, new SessionBackgroundLoader.OnImageLoadedListener() {
            @Override
            public void onLoaded() {
                showContent();
            }
        });
    }

    private void showContent() {
        // Callbacks can arrive after the fragment has gone, and getResources would then throw, so
        // nothing runs unless it is still attached.
        if (isAdded() && !isDetached()) {
            int animationDuration = getResources().getInteger(R.integer.animation_duration);
            if (sessionInfo != null) {
                sessionInfo.setSession(session);
            }
            if (infoContainer != null) {
                infoContainer.setAlpha(0f);
                infoContainer.animate()
                        .setDuration(animationDuration)
                        .alpha(1f);
            }
            if (descriptionContainer != null) {
                descriptionContainer.animate()
                        .alpha(1f)
                        .setDuration(getResources().getInteger(R.integer.animation_duration));
            }
            if (description != null) {
                showDescription();
            }
            ViewAnimations.fadeInWithDuration(appBarShadow, 0, animationDuration);
            // No action button appears for fit tests or for coaching types other than PT. Template
            // sessions get the button at once. Program sessions first check the viewer's current
            // program session.
            if (!session.isFitTest()) {
                if (session.getDerivedCoachingType() == CoachingType.PT) {
                    if (session.hasTemplateId()) {
                        setupActionButton();
                    } else {
                        getTasks().execute(new CurrentProgramSessionTask(true),
                                new TaskListener<SessionLoadResult>() {
                                    @Override
                                    protected void onSuccess(SessionLoadResult result) {
                                        super.onSuccess(result);
                                        // The button appears when the session limit has been
                                        // reached, or when there is no error and either there is
                                        // no current session or it is not a fit test. Any other
                                        // exception in the result, or a current fit test, leaves
                                        // it hidden. Because instanceof is false for null, the
                                        // first test also covers a missing exception.
                                        if (result.exception != null && result.exception instanceof SessionsApi.SessionLimitReachedException) {
                                            setupActionButton();
                                        } else if (result.exception == null && (result.session == null || !result.session.isFitTest())) {
                                            setupActionButton();
                                        }
                                    }

                                    @Override
                                    protected void onFailure(Exception exception) {
                                        super.onFailure(exception);
                                        // A NotFoundException counts as having no current program
                                        // session, so the button still appears. Other failures
                                        // leave it hidden.
                                        if (exception instanceof NotFoundException) {
                                            setupActionButton();
                                        }
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * The template's description takes priority. Without a template the text names the owner, or
     * uses the owner-less string when the name is empty. With neither template nor owner the text
     * is left as it was.
     */
    private void showDescription() {
        if (descriptionContainer != null) {
            if (template != null) {
                description.setText(template.getDescription());
            } else if (user != null) {
                if (!TextUtils.isEmpty(user.getName())) {
                    description.setText(String.format(getResources().getString(R.string.shared_program_session_description_format), user.getName()));
                } else {
                    description.setText(getResources().getString(R.string.shared_program_session_description_without_username));
                }
            }
            description.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            description.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            if (isAdded() && !isDetached()) {
                                // Cap on description lines, applied after the header-based limit
                                // below.
                                final int MAX_LINES = 5;

                                // Limit the description to the lines that fit in the collapsing header, at most MAX_LINES.
                                int fullHeight = getResources().getDimensionPixelOffset(R.dimen.header_section_maximum_collapsing_height);
                                int restHeight = getResources().getDimensionPixelOffset(R.dimen.session_info_height);
                                int endHeight = fullHeight - restHeight;
                                // Example in pixels: a collapsing height of 400 minus an info
                                // height of 150 gives 250. A measured description of 300 is
                                // clamped to 250, and paddings of 8+8 and 16+16 bring it to 202.
                                // With a line height of 20 that gives 10 lines, which is capped at
                                // 5. A measured height of 60 leaves 12, and 12 / 20 is 0 lines in
                                // integer division.
                                int descriptionHeight = Math.min(description.getHeight(), endHeight)
                                        - (description.getPaddingTop() + description.getPaddingBottom())
                                        - (descriptionContainer.getPaddingTop() + descriptionContainer.getPaddingBottom());
                                int maxLines = descriptionHeight / description.getLineHeight();
                                if (maxLines > MAX_LINES) {
                                    maxLines = MAX_LINES;
                                }
                                description.setMaxLines(maxLines);
                            }
                        }
                    });
            // Registers another one-shot measurement of the title, so the toolbar height is
            // computed again once the description has been filled in.
            adjustHeaderHeight();
        }
    }

    /**
     * Chooses the click action. A template session starts a freestyle session when the template is
     * free, or paid and unlocked, and shows the premium preview when it is paid and locked. A
     * program session starts a program session when a purchase is loaded and shows the premium
     * preview otherwise. In every branch the red tint and the grow animation follow.
     */
    private void setupActionButton() {
        if (actionButton != null) {
            if (session.hasTemplateId()) {
                if (template.isPaid()) {
                    if (template.isUnlocked()) {
                        setActionClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startFreestyleSession();
                            }
                        });
                    } else {
                        setupPremiumPreview();
                    }
                } else {
                    setActionClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startFreestyleSession();
                        }
                    });
                }
            } else {
                if (purchase != null) {
                    setActionClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startProgramSession();
                        }
                    });
                } else {
                    setupPremiumPreview();
                }
            }
            Context context = getContext();
            actionButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.button_red)));
            actionButton.animate().alpha(1.0f);
            // Scales the button back to full size over 1000 ms, with the spring interpolator
            // giving the overshoot.
            actionButton.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(1000)
                    .setInterpolator(new SpringInterpolator(0.1f, 5.0f, 15.0f));
        }
    }

    /**
     * Swaps in the lock icon. A tap logs whichever session and template details are known, since
     * either may be null here, and then opens subscriptions.
     */
    private void setupPremiumPreview() {
        if (actionButton != null) {
            actionButton.setContentDescription(getString(R.string.template_preview_unlock));
            actionButton.setImageResource(R.drawable.icon_lock);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewActionEvent event = new ViewActionEvent("Session Preview - Premium - Tapped");
                    if (session != null) {
                        event.put("session_id", session.getId());
                        event.put("session_name", session.getName());
                    }
                    if (template != null) {
                        event.put("templateId", template.getId());
                        event.put("templateName", template.getName());
                    }
                    event.send();
                    launchPurchaseForResult();
                }
            });
        }
    }

    /**
     * Shared by both start paths, so every start action gets the same check icon and accessibility
     * text.
     */
    private void setActionClickListener(View.OnClickListener listener) {
        if (actionButton != null) {
            actionButton.setContentDescription(
                    getString(R.string.accessibility_template_preview_choose));
            actionButton.setImageResource(R.drawable.check);
            actionButton.setOnClickListener(listener);
        }
    }

    /**
     * Checks for an existing program session, retrying with backoff. If one exists a dialog offers
     * to start anyway, which duplicates the session, or to resume, which opens it. If there is
     * none and no exception, the session is duplicated directly. An exception inside the result
     * shows the error view. A NotFoundException failure also duplicates directly, and any other
     * failure shows the error view.
     */
    private void startProgramSession() {
        ProgressDialogFragment.showProgress(getChildFragmentManager());
        errorView.hide();
        getTasks().execute(new CurrentProgramSessionTask().retryPolicy(new BackoffRetryPolicy()),
                new TaskListener<SessionLoadResult>() {
                    @Override
                    protected void onSuccess(SessionLoadResult result) {
                        super.onSuccess(result);
                        // The child-manager progress is hidden before createProgramSession shows
                        // its own, so the two indicators never overlap.
                        ProgressDialogFragment.hideProgress(getChildFragmentManager());
                        ViewActionEvent event = new ViewActionEvent("Shared Session - Start - Tapped");
                        if (result.session != null) {
                            // Event fields come from the shared session, and they are added only
                            // when an existing session was found.
                            event.put("session_id", session.getId())
                                    .put("session_name", session.getName());
                        }
                        event.send();
                        if (result.session != null) {
                            // The message gets the existing session's name first and the shared
                            // session's name second.
                            final String message = getActivity().getString(
                                    R.string.program_preview_already_started, result.session.getName(), session.getName());
                            new AlertDialogFragment.AlertBuilder()
                                    .setMessage(message)
                                    .setPositiveButton(R.string.template_preview_start_anyway, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            createProgramSession();
                                        }
                                    })
                                    .setNegativeButton(R.string.template_preview_resume_session, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            openProgramSession();
                                        }
                                    })
                                    .build()
                                    .show(getFragmentManager(), "TAG_START_ANYWAY_DIALOG_PROGRAM");
                        } else if (result.exception == null) {
                            createProgramSession();
                        } else {
                            ErrorMessages.showErrorView(errorView, result.exception);
                        }
                    }

                    @Override
                    protected void onFailure(Exception exception) {
                        super.onFailure(exception);
                        ProgressDialogFragment.hideProgress(getChildFragmentManager());
                        if (exception instanceof  NotFoundException) {
                            createProgramSession();
                        } else {
                            ErrorMessages.showErrorView(errorView, exception);
                        }
                    }
                });
    }

    /**
     * Copies the shared session by its id and its owner's id. Progress here is shown and hidden
     * with the same activity argument, unlike the child-manager calls in the other paths.
     */
    private void createProgramSession() {
        getTasks().execute(new DuplicateSessionTask(session.getId(), session.getUserId()),
                new TaskListener<Session>() {
                    @Override
                    protected void onStart() {
                        super.onStart();
                        ProgressDialogFragment.showProgress(getActivity());
                        errorView.hide();
                    }

                    @Override
                    protected void onSuccess(Session result) {
                        super.onSuccess(result);
                        ProgressDialogFragment.hideProgress(getActivity());
                        // The copy returned is not used directly; navigation opens the new-session
                        // path instead.
                        openProgramSession();
                    }

                    @Override
                    protected void onFailure(Exception exception) {
                        super.onFailure(exception);
                        ProgressDialogFragment.hideProgress(getActivity());
                        ErrorMessages.showErrorView(errorView, exception);
                    }
                });
    }

    /**
     * Same flow as startProgramSession, using the viewer's current session. A non-null result
     * means a session is already running. template is non-null here because this path is reached
     * only from template sessions whose template loaded. A NotFoundException counts as no current
     * session.
     */
    private void startFreestyleSession() {
        ProgressDialogFragment.showProgress(getChildFragmentManager());
        errorView.hide();
        getTasks().execute(new CurrentSessionTask().retryPolicy(new BackoffRetryPolicy()),
                new TaskListener<Session>() {
                    @Override
                    protected void onSuccess(Session result) {
                        super.onSuccess(result);
                        ProgressDialogFragment.hideProgress(getChildFragmentManager());
                        if (result != null) {
                            final String message = getActivity().getString(
                                    R.string.template_preview_already_started, result.getName(), template.getName());
                            new AlertDialogFragment.AlertBuilder()
                                    .setMessage(message)
                                    .setPositiveButton(R.string.template_preview_start_anyway, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            createFreestyleSession();
                                        }
                                    })
                                    .setNegativeButton(R.string.template_preview_resume_session, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            openFreestyleSession();
                                        }
                                    })
                                    .build()
                                    .show(getFragmentManager(), "TAG_START_ANYWAY_DIALOG_FREESTYLE");
                        } else {
                            createFreestyleSession();
                        }
                    }

                    @Override
                    protected void onFailure(Exception exception) {
                        super.onFailure(exception);
                        ProgressDialogFragment.hideProgress(getChildFragmentManager());
                        if (exception instanceof  NotFoundException) {
                            createFreestyleSession();
                        } else {
                            ErrorMessages.showErrorView(errorView, exception);
                        }
                    }
                });
    }

    /**
     * Home is opened with NEW_TASK and CLEAR_TASK, which empties the back stack including this
     * screen, and the current session is then opened on top. Reversing the order would clear the
     * session screen away. Nothing happens without an activity.
     */
    private void openFreestyleSession() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            AppPathNavigator.openPathWithFlags(activity, AppPaths.getHome(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            AppPathNavigator.openPathWithFlags(activity, AppPaths.getCurrentSession(), Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    /**
     * Same two-step navigation as openFreestyleSession, but it ends on the new-session path.
     */
    private void openProgramSession() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            AppPathNavigator.openPathWithFlags(activity, AppPaths.getHome(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            AppPathNavigator.openPathWithFlags(activity, AppPaths.getNewSession(), Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    /**
     * Builds a session from the shared session's template, retrying with backoff, and on success
     * opens the current session.
     */
    private void createFreestyleSession() {
        ProgressDialogFragment.showProgress(getChildFragmentManager());
        getTasks().execute(new CreateSessionFromTemplateTask(session.getTemplateId()).retryPolicy(
                        new BackoffRetryPolicy()),
                new TaskListener<Session>() {
                    @Override
                    protected void onSuccess(Session result) {
                        super.onSuccess(result);
                        ProgressDialogFragment.hideProgress(getChildFragmentManager());
                        openFreestyleSession();
                    }

                    @Override
                    protected void onFailure(Exception exception) {
                        super.onFailure(exception);
                        ProgressDialogFragment.hideProgress(getChildFragmentManager());
                        ErrorMessages.showErrorView(errorView, exception);
                    }
                });
    }

    private void launchPurchaseForResult() {
        Bundle args = new Bundle();
        // Passes the action button's center on screen to the subscription screen under the
        // animation-point key.
        args.putIntArray("EXTRA_ANIMATION_POINT", ViewAnimations.getCenterOnScreen(actionButton));
        // The request code must match the one checked in onActivityResult.
        AppPathNavigator.openPathForResult(this, AppPaths.getSubscriptions(), 1050, args);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for that request reloads, rerunning the whole chain so the
        // header, template state and action button are rebuilt.
        if (requestCode == 1050 && resultCode == Activity.RESULT_OK) {
            reloadData();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the pairing made by setTarget in bindViews.
        errorView.clearTarget();
    }

    /**
     * Collects the arguments that readArguments expects and wraps them in a new fragment.
     */
    public static class SharedSessionFragmentBuilder {
        private String sessionId;
        private String token;
        private int[] animationPoint;

        public SharedSessionFragmentBuilder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public SharedSessionFragmentBuilder setToken(String token) {
            this.token = token;
            return this;
        }

        public SharedSessionFragment build() {
            Bundle args = new Bundle();
            // Null or empty values are left out of the bundle, so readArguments reads null for
            // them.
            if (!TextUtils.isEmpty(sessionId)) {
                args.putString("SESSION_ID", sessionId);
            }
            if (!TextUtils.isEmpty(token)) {
                args.putString("EXTRA_TOKEN", token);
            }
            if (animationPoint != null) {
                args.putIntArray("EXTRA_ANIMATION_POINT", animationPoint);
            }
            SharedSessionFragment fragment = new SharedSessionFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}

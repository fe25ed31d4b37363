/*
 * Shows the home dashboard as a vertical list of cards and decides on each refresh which optional
 * cards to add, remove or fill. reloadData starts several independent async loads (current
 * session, challenge, premium, blog, trainer, session lists, notice updates). Each callback
 * updates the shared DashboardCardAdapter, mostly only while the fragment is still resumed or
 * attached. onStart registers the local broadcast receiver, the presenter's receiver, the notice
 * listener and the button attach listener, and onStop removes the same four. A delayed tooltip on
 * the floating action button is scheduled when the page becomes visible or the button attaches,
 * and cancelled when the page is hidden or the button detaches.
 */
package com.norlato.pt.ui.home.dashboard;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.AppConfig;
import com.norlato.api.domain.BlogPost;
import com.norlato.api.domain.notice.Notice;
import com.norlato.api.domain.promotion.Promotion;
import com.norlato.api.domain.purchase.ProgramPurchase;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionLoadResult;
import com.norlato.api.domain.update.NoticeUpdate;
import com.norlato.api.domain.update.Update;
import com.norlato.api.domain.update.UpdateObjectType;
import com.norlato.api.domain.user.Trainer;
import com.norlato.api.exception.NotFoundException;
import com.norlato.core.AppLocale;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.core.logging.Logger;
import com.norlato.core.threading.ThreadRunner;
import com.norlato.core.ui.overlay.Overlay;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.R;
import com.norlato.pt.ui.home.HomeContentFragment;
import com.norlato.pt.ui.session.DidYouKnowActivity;
import com.norlato.pt.ui.utils.PromptBuilder;
import com.norlato.state.AppConfigManager;
import com.norlato.state.PurchaseManager;
import com.norlato.state.SessionManager;
import com.norlato.state.UpdatesManager;
import com.norlato.state.UserSavedState;
import com.norlato.tasks.BackoffRetryPolicy;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.c.BlogFeedTask;
import com.norlato.tasks.d.CurrentChallengeTask;
import com.norlato.tasks.session.GetSessionListsTask;
import com.norlato.tasks.sessions.CurrentProgramSessionTask;
import com.norlato.tasks.sessions.CurrentSessionTask;
import com.norlato.tasks.trainer.GetUserTrainerTask;

import java.util.List;

public class DashboardFragment extends HomeContentFragment {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private DashboardCardAdapter cardAdapter;
    private FloatingActionButton actionButton;
    private Overlay tooltip;
    /**
     * The header presenter uses the same task executor as the card loads. Its views are bound in
     * onViewCreated and unbound in onDestroyView, and its receiver follows onStart and onStop.
     */
    private DashboardHeaderPresenter presenter = new DashboardHeaderPresenter(getTasks());

    /**
     * Receives the four local actions registered in onStart. A config change re-runs the
     * did-you-know check, and either freestyle-session action or the time-pass action reloads the
     * current session card.
     */
    private final IntentReceiverBase configReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(Intent intent) {
            String action = intent.getAction();
            if ("AppConfigManager.ACTION_CONFIG_CHANGED".equals(action)) {
                showDidYouKnow();
            } else {
                loadCurrentSession();
            }
        }
    };

    //-------------------------------------------------------------------------------------|
    // Public Methods
    //-------------------------------------------------------------------------------------|

    @Override
    protected int getLayoutId() {
        return R.layout.f_dashboard;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.bindViews(view, getFragmentManager());
        recyclerView = view.findViewById(R.id.dashboard_list);

        // Returning true lets change animations run on the same card view holder instead of
        // cross-fading in a second copy of the card.
        final DefaultItemAnimator itemAnimator = new DefaultItemAnimator() {
            @Override
            public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
                return true;
            }
        };
        recyclerView.setItemAnimator(itemAnimator);

        cardAdapter = new DashboardCardAdapter();
        recyclerView.setAdapter(cardAdapter);
        // Without this override, a card inserted at position 0 while the user sits at the top
        // would land above the viewport, because RecyclerView keeps the old first item anchored.
        layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
                super.onItemsAdded(recyclerView, positionStart, itemCount);
                // Keep the list at the top when items are inserted at the start.
                if (positionStart == 0) {
                    scrollToPosition(0);
                }
            }
        };
        recyclerView.setLayoutManager(layoutManager);

        // On every scroll the adapter gets only the range of fully visible cards. Both positions
        // are RecyclerView.NO_POSITION (-1) when no card is completely on screen.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                cardAdapter.onScrollVisibleItems(layoutManager.findFirstCompletelyVisibleItemPosition(),
                        layoutManager.findLastCompletelyVisibleItemPosition());
            }
        });

        actionButton = view.findViewById(R.id.dashboard_action_button);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.unbindViews();
        // Guarded because cardAdapter is only assigned in onViewCreated.
        if (cardAdapter != null) {
            cardAdapter.onDestroy();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        presenter.registerReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("SessionManager.ACTION_CURRENT_FREESTYLE_SESSION_UPDATED");
        filter.addAction("SessionManager.ACTION_CURRENT_FREESTYLE_SESSION_CHANGED");
        filter.addAction("TimePassManager.ACTION_TIME_PASS_CHANGED");
        filter.addAction("AppConfigManager.ACTION_CONFIG_CHANGED");
        // Registered locally, so only broadcasts sent within the app reach configReceiver until
        // onStop unregisters it.
        configReceiver.registerLocal(filter);

        UpdatesManager.getInstance().addListener(noticeListener);

        // The analytics event and the data load happen here only for the page the user is looking
        // at. A page that becomes visible later gets them from setUserVisibleHint instead.
        if (getUserVisibleHint()) {
            new AnalyticsManager.ViewActionEvent("Home - Presented").send();
            reloadData();
        }

        // The tooltip needs the button to be in a window, so attaching schedules it and detaching
        // cancels it.
        actionButton.addOnAttachStateChangeListener(attachListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.unregisterReceiver();
        configReceiver.unregisterLocal();
        UpdatesManager.getInstance().removeListener(noticeListener);
        actionButton.removeOnAttachStateChangeListener(attachListener);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Requiring isResumed means a hint that arrives before resume does nothing here, and
        // onStart covers that case. Any hide, or a show while not resumed, falls to the else
        // branch and cancels the tooltip.
        if (isVisibleToUser && isResumed()) {
            new AnalyticsManager.ViewActionEvent("Home - Presented").send();
            initToolbar(getView());
            reloadData();
            scheduleTooltip();
            // Re-tapping the current bottom navigation item now smooth-scrolls this card list to
            // the top.
            getNorlaToActivity().getBottomNavigationView().setSameScreenNavItemClickListener(scrollToTopListener);
        } else {
            cancelTooltip();
        }
    }

    @Override
    public void reloadData() {
        // Each load starts without waiting for the others, so their callbacks can reach the
        // adapter in any order.
        UpdatesManager.getInstance().fetchUpdates();
        presenter.loadCurrentSession();
        loadCurrentSession();
        loadChallenge();
        loadPremiumCard();
        loadBlogCard();
        loadTrainerCard();
        loadSessionShells();
        showDidYouKnow();
    }

    //-------------------------------------------------------------------------------------|
    // Private Methods
    //-------------------------------------------------------------------------------------|

    private void loadSessionShells() {
        // Both callbacks check isResumed and !isDetached, because the task can finish after the
        // fragment has paused or left its activity.
        getTasks().execute(new GetSessionListsTask(), new TaskListener<GetSessionListsTask.SessionLists>() {
            @Override
            public void onSuccess(GetSessionListsTask.SessionLists sessionLists) {
                if (isResumed() && !isDetached()) {
                    cardAdapter.setSessionShells(sessionLists.sessions);
                }
            }

            @Override
            public void onFailure(Exception error) {
                if (isResumed() && !isDetached()) {
                    // Don't show anything if there's an error.
                    cardAdapter.setSessionShells(null);
                    // On failure the shells are cleared and the recommended cards are removed, so
                    // suggestions from an earlier successful load do not stay on screen.
                    cardAdapter.removeRecommendedCards();
                }
            }
        });
    }

    private void loadTrainerCard() {
        // The trainer card is shown only when there is no trainer and the application reports an
        // empty package. For example, a null trainer with a non-empty package gives false. A
        // failed load hides the card.
        getTasks().execute(new GetUserTrainerTask(), new TaskListener<Trainer>() {
            @Override
            public void onSuccess(Trainer trainer) {
                if (isResumed() && !isDetached()) {
                    // Only show the trainer card if the user doesn't already have a trainer.
                    cardAdapter.setShowTrainerCard(trainer == null &&
                            NorlaToApplication.getInstance().isPackageEmpty());
                }
            }

            @Override
            public void onFailure(Exception error) {
                if (isResumed() && !isDetached()) {
                    cardAdapter.setShowTrainerCard(false);
                }
            }
        });
    }

    private void loadChallenge() {
        // A NotFoundException clears the challenge card. Other errors leave whatever challenge the
        // adapter already holds.
        getTasks().execute(new CurrentChallengeTask(), new TaskListener<Promotion>() {
            @Override
            public void onSuccess(Promotion result) {
                if (isResumed()) {
                    cardAdapter.setChallenge(result);
                }
            }

            @Override
            protected void onFailure(Exception error) {
                super.onFailure(error);
                if (error instanceof NotFoundException) {
                    cardAdapter.setChallenge(null);
                }
            }
        });
    }

    private void loadCurrentSession() {
        // The task retries with backoff before it reports failure to the listener below.
        getTasks().execute(new CurrentSessionTask()
                        .retryPolicy(new BackoffRetryPolicy()),
                new TaskListener<Session>() {

                    @Override
                    protected void onStart() {
                        super.onStart();
                        if (isAdded() && !isDetached()) {
                            Session session = SessionManager.getInstance().getCurrentFreestyleSession();
                            if (session != null) {
                                if (session.isFinished()) {
                                    cardAdapter.removeCard(DashboardCardAdapter.DashboardCard.CURRENT_SESSION_CARD);
                                }
                            }
                        }
                    }

                    @Override
                    public void onSuccess(Session session) {
                        // Only an unfinished session sets and adds the card. A null or finished
                        // result leaves the card as it is, since removal is handled in onStart.
                        if (isResumed() && session != null && !session.isFinished()) {
                            cardAdapter.setCurrentSession(session);
                            cardAdapter.addCard(DashboardCardAdapter.DashboardCard.CURRENT_SESSION_CARD);
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        // A failure is treated as a null result, which leaves the cards unchanged.
                        onSuccess(null);
                    }
                });
    }

    /**
     * Used by showDidYouKnow. Fetches the current program session with the same backoff retry as
     * loadCurrentSession.
     */
    private void loadSession(TaskListener<SessionLoadResult> listener) {
        getTasks().execute(new CurrentProgramSessionTask()
                .retryPolicy(new BackoffRetryPolicy()), listener);
    }

    private void loadPremiumCard() {
        // Any purchase removes the premium card. No purchase adds it only while the saved
        // premium-card flag is set, and the card's dismiss button clears that flag. An error is
        // handled as no purchase.
        PurchaseManager.getInstance().fetchPurchase(new PurchaseManager.PurchaseListener() {
            @Override
            public void onPurchaseLoaded(ProgramPurchase purchase) {
                if (isAdded() && !isDetached()) {
                    if (purchase != null) {
                        cardAdapter.removeCard(DashboardCardAdapter.DashboardCard.PREMIUM_CARD);
                    } else if (UserSavedState.isDashboardCardPremium()) {
                        cardAdapter.addCard(DashboardCardAdapter.DashboardCard.PREMIUM_CARD);
                    }
                }
            }

            @Override
            public void onPurchaseError(Exception error) {
                onPurchaseLoaded(null);
            }
        });
    }

    private void loadBlogCard() {

        // The blog feed is fetched only when the config exists, enables the blog, and the saved
        // language is English. Each call registers a new config listener.
        AppConfigManager.getInstance().addListener(new AppConfigManager.ConfigListener() {
            @Override
            public void onConfigLoaded(AppConfig config) {
                AppConfig.NorlaToConfig norlaToConfig = (config != null ? config.getNorlaToConfig() : null);
                if (norlaToConfig != null && norlaToConfig.isBlogEnabled()
                        && AppLocale.getSavedLanguage() == AppLocale.Language.EN) {
                    getTasks().execute(new BlogFeedTask(),
                            new TaskListener<BlogFeedTask.Result>() {
                                @Override
                                protected void onSuccess(BlogFeedTask.Result result) {
                                    super.onSuccess(result);
                                    if (result != null) {
                                        BlogPost post = result.firstItem();
                                        // Only the first feed item is considered. It is shown only
                                        // if its published date is strictly after the saved
                                        // show-after date, so a post dated exactly at that date
                                        // stays hidden.
                                        if (post != null && post.getPublishedDate() != null
                                                && UserSavedState.getDashboardCardShowBlogAfter().before(post.getPublishedDate())) {
                                            cardAdapter.setCurrentBlogPost(post);
                                            cardAdapter.addCard(DashboardCardAdapter.DashboardCard.BLOG_CARD);
                                        }
                                    }
                                }

                                @Override
                                protected void onFailure(Exception error) {
                                    super.onFailure(error);
                                    Logger.error("DashboardFragment", "Failed!", error);
                                }
                            });
                }
            }

            @Override
            public void onConfigFailed(AppConfig appConfig, Exception error) {

            }
        });
    }

    private void showDidYouKnow() {
        // Only the visible page checks. DidYouKnowActivity starts only if all of these hold: the
        // config enables it, the program session loaded without error, no component of it has been
        // performed, the rate dialog hasn't been shown, and the fragment is still attached.
        if (getUserVisibleHint()) {
            AppConfigManager.getInstance().addListener(new AppConfigManager.ConfigListener() {
                @Override
                public void onConfigLoaded(AppConfig config) {
                    AppConfig.NorlaToConfig norlaToConfig = (config != null ? config.getNorlaToConfig() : null);
                    // Only show dialog if we have a session.
                    if (norlaToConfig != null && norlaToConfig.isDidYouKnowEnabled()) {
                        loadSession(new TaskListener<SessionLoadResult>() {
                            @Override
                            protected void onSuccess(SessionLoadResult result) {
                                super.onSuccess(result);
                                if (result.exception == null && result.session != null &&
                                        !result.session.hasPerformedComponent() && !UserSavedState.hasRateDialogBeenShown() &&
                                        isAdded() && !isDetached()) {
                                    DidYouKnowActivity.startMe(getContext());
                                }
                            }
                        });
                    }
                }

                @Override
                public void onConfigFailed(AppConfig appConfig, Exception error) {

                }
            });

        }
    }

    private void scheduleTooltip() {
        if (getUserVisibleHint() && isResumed()) {
            // Cancelling before posting keeps at most one pending tooltipRunnable. Repeated
            // visibility or attach events within 200 ms therefore lead to a single show.
            ThreadRunner.cancel(tooltipRunnable);
            ThreadRunner.postDelayed(tooltipRunnable, 200L);
        }
    }

    private void cancelTooltip() {
        // Also dismisses any tooltip on screen and clears the field, so the next run may create a
        // new one.
        ThreadRunner.cancel(tooltipRunnable);
        if (tooltip != null) {
            tooltip.dismiss();
            tooltip = null;
        }
    }

    //-------------------------------------------------------------------------------------|
    // Listeners / Callbacks
    //-------------------------------------------------------------------------------------|

    protected final UpdatesManager.UpdateListener noticeListener = new UpdatesManager.UpdateListener(UpdateObjectType.NOTICE) {
        @Override
        public void onUpdates(List<Update> updates) {
            // The listener is constructed for NOTICE updates, and each update is cast to
            // NoticeUpdate. A notice tracked as rating_notice adds the rate card, but only while
            // this page is visible and resumed.
            for (Update update : updates) {
                Notice notice = ((NoticeUpdate) update).toNotice();
                if (notice != null && "rating_notice".equals(notice.getTrackingId())) {
                    if (getUserVisibleHint() && isResumed()) {
                        cardAdapter.addCard(DashboardCardAdapter.DashboardCard.RATE_CARD);
                    }
                }
            }
        }
    };

    private Runnable tooltipRunnable = new Runnable() {
        @Override
        public void run() {
            // Shows nothing in any of these cases: no config, an empty message, a tooltip already
            // showing, or a button not yet laid out. The prompt is anchored to the button, so the
            // button needs a real size and position.
            if (isResumed()) {
                String message = null;
                AppConfig.NorlaToConfig config = AppConfigManager.getInstance().getConfig();
                if (config != null) {
                    message = config.getActionButtonTooltip();
                }
                if (tooltip == null && !TextUtils.isEmpty(message) && actionButton != null
                        && actionButton.isLaidOut()) {
                    // The prompt is built with setShowOnce under the fab_button saved-state key,
                    // with an untinted icon.
                    tooltip = new PromptBuilder(actionButton)
                            .setSavedStateKey("fab_button")
                            .setShowOnce()
                            .setMessage((CharSequence) message)
                            .setTintIcon(false)
                            .show();
                }
            }
        }
    };

    private View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            scheduleTooltip();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            cancelTooltip();
        }
    };

    /**
     * Installed on the bottom navigation in setUserVisibleHint. The null check covers a tap that
     * arrives before the view exists.
     */
    private View.OnClickListener scrollToTopListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (recyclerView != null) {
                recyclerView.smoothScrollToPosition(0);
            }
        }
    };

}

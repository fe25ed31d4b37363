/*
 * Drives the dashboard header: it loads the current program session through the task manager and
 * redraws the header views for one of five states, which are a session, an assessment prompt, a
 * program chooser, a session-limit upsell, or an offline error. Callers bind views with bindViews
 * before loading and clear them with unbindViews. Every view write is null-checked, so a result
 * that arrives after unbinding changes nothing on screen. A receiver registered through
 * registerLocal, active between registerReceiver and unregisterReceiver, reloads the session when
 * session, program or config actions arrive. The last bound session is kept in a field that
 * startSession launches from and that decides whether the offline error appears.
 */
package com.norlato.pt.ui.home.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.SessionsApi;
import com.norlato.api.domain.AppConfig;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionLoadResult;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.core.network.NetworkUtils;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.pt.R;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.onboarding.OnboardingActivity;
import com.norlato.state.AppConfigManager;
import com.norlato.tasks.BackoffRetryPolicy;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.TaskManager;
import com.norlato.tasks.sessions.CurrentProgramSessionTask;
import com.squareup.picasso.Picasso;

final class DashboardHeaderPresenter {
    /**
     * Runs CurrentProgramSessionTask and delivers its result to the listener built in
     * loadCurrentSession.
     */
    private final TaskManager taskExecutor;

    /**
     * Last session drawn by bindSession. It is only ever assigned, never cleared, so once a load
     * has succeeded a later network failure leaves the header as it was instead of showing the
     * offline error.
     */
    private Session session;
    /**
     * Used only by showOfflineDialog to host the offline alert.
     */
    private FragmentManager fragmentManager;
    private ImageView headerBackground;
    private View titleHint;
    private TextView title;
    private TextView subtitle;
    private FloatingActionButton actionButton;
    private View titleContainer;

    /**
     * Any broadcast matching the filter built in registerReceiver re-runs the whole session task
     * rather than patching the header in place.
     */
    private final IntentReceiverBase sessionReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(Intent intent) {
            loadCurrentSession();
        }
    };

    DashboardHeaderPresenter(TaskManager taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    /**
     * Must run before loadCurrentSession for a result to be drawn. A lookup that finds no view
     * leaves its field null, and that part of the header is then skipped.
     */
    public void bindViews(View root, FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        this.headerBackground = root.findViewById(R.id.dashboard_header_background);
        this.titleHint = root.findViewById(R.id.dashboard_title_hint);
        this.title = root.findViewById(R.id.dashboard_title);
        this.subtitle = root.findViewById(R.id.dashboard_subtitle);
        this.actionButton = root.findViewById(R.id.dashboard_action_button);
        this.titleContainer = root.findViewById(R.id.dashboard_title_container);
    }

    /**
     * After this, pending task results still arrive but hit the null checks, so no detached view
     * is touched.
     */
    public void unbindViews() {
        this.headerBackground = null;
        this.titleHint = null;
        this.title = null;
        this.subtitle = null;
        this.actionButton = null;
        this.titleContainer = null;
    }

    /**
     * Covers current-session, program and app config change actions; pair each call with
     * unregisterReceiver.
     */
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("SessionManager.ACTION_CURRENT_SESSION_UPDATED");
        filter.addAction("SessionManager.ACTION_CURRENT_SESSION_CHANGED");
        filter.addAction("ProgramManager.ACTION_PROGRAM_CHANGED");
        filter.addAction("ProgramManager.ACTION_PROGRAM_COMPLETED");
        filter.addAction("ProgramManager.ACTION_PROGRAM_UPDATED");
        filter.addAction("AppConfigManager.ACTION_CONFIG_CHANGED");
        this.sessionReceiver.registerLocal(filter);
    }

    public void unregisterReceiver() {
        this.sessionReceiver.unregisterLocal();
    }

    public void loadCurrentSession() {
        // Each call starts a new task, and the listener routes the outcome by what the
        // SessionLoadResult carries.
        taskExecutor.execute(new CurrentProgramSessionTask().retryPolicy(new BackoffRetryPolicy()), new TaskListener<SessionLoadResult>() {
            @Override
            public void onSuccess(SessionLoadResult result) {
                // A session takes priority over any exception. If both are null, or the exception
                // is none of the three types checked, the header is left unchanged.
                if(result.session != null) {
                    bindSession(result.session);
                } else if(result.exception != null) {
                    if (result.exception instanceof SessionsApi.NeedsAssessmentException) showNeedsAssessment();
                    else if (result.exception instanceof SessionsApi.ProgramNotFoundException) showChooseProgram();
                    else if (result.exception instanceof SessionsApi.SessionLimitReachedException) showSessionLimit();
                }
            }

            @Override
            public void onFailure(Exception exception) {
                // The offline error appears only with no connection and no session bound yet;
                // every other failure is ignored.
                if (!NetworkUtils.isConnected() && session == null) showOfflineError();
            }
        });
    }

    private void bindSession(Session session) {
        // A null session is ignored, so the previous header stays.
        if (session != null) {
            this.session = session;

            if (headerBackground != null) {
                // Cancels any pending load into the same view first, so a slower earlier request
                // cannot overwrite this image.
                Picasso.get().cancelRequest(headerBackground);
                // Fit tests always use the bundled default background, even when they carry an
                // image URL.
                if (!TextUtils.isEmpty(session.getImageUrl()) && !session.isFitTest()) {
                    Picasso.get().load(session.getImageUrl()).noPlaceholder().centerCrop().fit().into(headerBackground);
                } else {
                    Picasso.get().load(R.drawable.default_session_background).centerCrop().fit().into(headerBackground);
                }
            }
            if (titleHint != null) {
                titleHint.setVisibility(View.VISIBLE);
            }
            if (title != null) {
                String titleText;
                // Fit tests get a fixed localized title in place of the session name.
                if (session.isFitTest()) {
                    titleText = title.getContext().getString(R.string.dashboard_fit_test);
                } else {
                    titleText = session.getName();
                }

                title.setText(titleText);
            }
            if (subtitle != null) {
                subtitle.setVisibility(View.VISIBLE);
                final Context context = subtitle.getContext();

                // Integer division truncates: a duration of 150 gives 2, while anything under 60
                // gives 0 and drops the duration from the subtitle.
                int minuteDuration = session.getDuration() / 60;
                int caloriesBurned = session.getCaloriesBurned();

                // The format is chosen by which values are positive; for example, 2 minutes with 0
                // calories uses the duration-only format.
                if (minuteDuration > 0 && caloriesBurned > 0) {
                    subtitle.setText(context.getString(
                            R.string.dashboard_duration_and_calories_format,
                            minuteDuration,
                            caloriesBurned));
                } else if (minuteDuration > 0) {
                    subtitle.setText(context.getString(R.string.dashboard_duration_format, minuteDuration));
                } else if (caloriesBurned > 0) {
                    subtitle.setText(context.getString(R.string.dashboard_calories_format, caloriesBurned));
                }
            }
            if (actionButton != null) {
                actionButton.setContentDescription(actionButton.getContext().getString(R.string.accessibility_dashboard_program_session_button));
                actionButton.setImageResource(R.drawable.fs_core_fab_play);
                // Passes the button's on-screen centre as the animation point.
                actionButton.setOnClickListener(v -> startSession(v, ViewAnimations.getCenterOnScreen(actionButton)));
            }
            if (titleContainer != null) {
                titleContainer.setVisibility(View.VISIBLE);
                // Fires only on a release that lands inside the view, so dragging off cancels the
                // tap, and uses the raw touch position as the animation point. Returning false
                // leaves the event unconsumed for the view's other handling.
                titleContainer.setOnTouchListener((v, e) -> {
                    if (e.getAction() == MotionEvent.ACTION_UP && ViewAnimations.isEventInView(e, v)) {
                        startSession(v, new int[]{(int) e.getRawX(), (int) e.getRawY()});
                    }
                    return false;
                });
            }
        }
    }

    private void showNeedsAssessment() {
        AppConfig.NorlaToConfig config = AppConfigManager.getInstance().getConfig();
        // Without a configured assessment session the header is blanked. Otherwise that session is
        // drawn like a normal one, and its tap handlers are then replaced below.
        if (config == null || config.getAssessmentSession() == null) {
            if (titleHint != null) {
                titleHint.setVisibility(View.GONE);
            }
            if (title != null) {
                title.setText("");
            }
            if (subtitle != null) {
                subtitle.setVisibility(View.VISIBLE);
                subtitle.setText("");
            }
            if (headerBackground != null) {
                Picasso.get().cancelRequest(headerBackground);
                Picasso.get().load(R.drawable.default_session_background).centerCrop().fit().into(headerBackground);
            }
        } else {
            // bindSession also stores it in the session field, but the listeners set below take
            // over taps.
            bindSession(config.getAssessmentSession());
        }

        View.OnClickListener listener = (v) -> OnboardingActivity.startMe(v.getContext());
        if (actionButton != null) {
            actionButton.setContentDescription(actionButton.getContext().getString(R.string.accessibility_dashboard_need_assessment_button));
            actionButton.setImageResource(R.drawable.fs_core_fab_play);
            actionButton.setOnClickListener(listener);
        }
        if (titleContainer != null) {
            titleContainer.setVisibility(View.VISIBLE);
            // Clears any touch listener bindSession set, so a tap opens onboarding instead of
            // starting the session.
            titleContainer.setOnTouchListener(null);
            titleContainer.setOnClickListener(listener);
        }
    }

    private void showChooseProgram() {
        AppConfig.NorlaToConfig config = AppConfigManager.getInstance().getConfig();
        if (headerBackground != null) {
            Picasso.get().cancelRequest(headerBackground);
            // Uses the config image when one is present, else the bundled default.
            if (config != null && !TextUtils.isEmpty(config.getChooseProgramImageUrl())) {
                Picasso.get().load(config.getChooseProgramImageUrl()).noPlaceholder().centerCrop().fit().into(headerBackground);
            } else {
                Picasso.get().load(R.drawable.default_session_background).centerCrop().fit().into(headerBackground);
            }
        }
        if (titleHint != null) {
            titleHint.setVisibility(View.GONE);
        }
        if (title != null) {
            title.setText(R.string.programs_choose);
        }
        if (subtitle != null) {
            subtitle.setText("");
            subtitle.setVisibility(View.GONE);
        }
        if (actionButton != null) {
            actionButton.setContentDescription(actionButton.getContext().getString(R.string.accessibility_dashboard_choose_program_button));
            actionButton.setImageResource(R.drawable.fs_core_fab_play);
            actionButton.setOnClickListener(v -> openProgramChooser(v, ViewAnimations.getCenterOnScreen(v)));
        }
        if (titleContainer != null) {
            titleContainer.setVisibility(View.VISIBLE);
            titleContainer.setOnTouchListener((v, e) -> {
                if (e.getAction() == MotionEvent.ACTION_UP && ViewAnimations.isEventInView(e, v)) {
                    openProgramChooser(v, new int[]{ (int) e.getRawX(), (int) e.getRawY() });
                }
                return false;
            });
        }
    }

    private void showSessionLimit() {
        AppConfig.NorlaToConfig config = AppConfigManager.getInstance().getConfig();
        if (headerBackground != null) {
            Picasso.get().cancelRequest(headerBackground);
            if (config != null && !TextUtils.isEmpty(config.getSessionLimitImageUrl())) {
                Picasso.get().load(config.getSessionLimitImageUrl()).noPlaceholder().centerCrop().fit().into(headerBackground);
            } else {
                // Falls back to a dedicated bundled image rather than the default background.
                Picasso.get().load(R.drawable.session_limit).centerCrop().fit().into(headerBackground);
            }
        }
        if (titleHint != null) {
            titleHint.setVisibility(View.GONE);
        }
        if (title != null) {
            // Text comes from the config when it exists, otherwise from bundled strings.
            if (config != null) {
                title.setText(config.getSessionLimitTitle(title.getContext()));
            } else {
                title.setText(R.string.norlato_api_free_session_limit_card_title);
            }
        }
        if (subtitle != null) {
            subtitle.setVisibility(View.VISIBLE);
            if (config != null) {
                subtitle.setText(config.getSessionLimitSubtitle(subtitle.getContext()));
            } else {
                subtitle.setText(R.string.norlato_api_free_session_limit_card_subtitle);
            }
        }
        if (actionButton != null) {
            actionButton.setContentDescription(actionButton.getContext().getString(R.string.accessibility_dashboard_get_premium_button));
            actionButton.setImageResource(R.drawable.icon_lock);
            // The button opens the subscriptions screen from its centre; title taps below do the
            // same from the touch point.
            actionButton.setOnClickListener(v -> openUpgrade(v, ViewAnimations.getCenterOnScreen(actionButton)));
        }
        if (titleContainer != null) {
            titleContainer.setVisibility(View.VISIBLE);
            titleContainer.setOnTouchListener((v, e) -> {
                if (e.getAction() == MotionEvent.ACTION_UP && ViewAnimations.isEventInView(e, v)) {
                    openUpgrade(v, new int[]{ (int) e.getRawX(), (int) e.getRawY() });
                }
                return false;
            });
        }
    }

    private void showOfflineError() {
        if (headerBackground != null) {
            Picasso.get().cancelRequest(headerBackground);
            Picasso.get().load(R.drawable.default_session_background).centerCrop().fit().into(headerBackground);
        }
        if (actionButton != null) {
            // Title, subtitle and hint keep their previous content. Only the container is hidden,
            // and INVISIBLE keeps its layout space.
            actionButton.setImageResource(R.drawable.fs_core_fab_download_error);
            // The button now opens an offline alert in place of its previous action.
            actionButton.setOnClickListener(v -> showOfflineDialog());
        }
        if (titleContainer != null) {
            titleContainer.setVisibility(View.INVISIBLE);
        }
    }

    private void showOfflineDialog() {
        new AlertDialogFragment.AlertBuilder()
            .setTitleId(R.string.offline_title)
            .setMessageId(R.string.offline_description)
            .build()
            .showInManager(fragmentManager);
    }

    private void startSession(View v, int[] animationPoint) {
        // The tap is tracked even when nothing can be launched.
        new AnalyticsManager.ViewActionEvent("Home - Program Session - Tapped").send();
        // Launches only with a bound session that has an id.
        if (session != null && session.getId() != null) {
            session.clearMedia();
            Context context = v.getContext();
            Bundle extras = new Bundle();
            // The new-session path receives the animation point and the session id in the extras
            // bundle.
            extras.putIntArray("EXTRA_ANIMATION_POINT", animationPoint);
            extras.putString("SESSION_ID", session.getId());
            AppPathNavigator.openPathWithExtras(context, AppPaths.getNewSession(), extras);
        }
    }

    /** Opens the subscriptions screen; used when the free session limit has been reached. */
    private void openUpgrade(View v, int[] animationPoint) {
        AnalyticsManager.getInstance().track("Program Upsell - Out of Free Sessions - Upgrade Tapped");
        Bundle extras = new Bundle();
        extras.putIntArray("EXTRA_ANIMATION_POINT", animationPoint);
        AppPathNavigator.openPathWithExtras(v.getContext(), AppPaths.getSubscriptions(), extras);
    }

    /**
     * Builds the same extras shape as openUpgrade, without tracking, and opens the programs path.
     */
    private void openProgramChooser(View v, int[] animationPoint) {
        Bundle extras = new Bundle();
        extras.putIntArray("EXTRA_ANIMATION_POINT", animationPoint);
        AppPathNavigator.openPathWithExtras(v.getContext(), AppPaths.getPrograms(), extras);
    }
}

/*
 * Turns the intent URI into one load, run through getTaskManager with a SessionTaskCallback that
 * hides the loading view on success and shows an error dialog on failure. Successful loads end in
 * showCurrentProgramSessionPreview or showFreestylePreview, which replace one content fragment and
 * then fetch favorite and purchase state for its menu. A missing session becomes a redirect chosen
 * by the exception type, and every exit finishes this activity. Results arrive asynchronously, so
 * each show method first returns early when the activity is finishing.
 */
package com.norlato.pt.ui.session.preview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.norlato.api.SessionsApi;
import com.norlato.api.domain.purchase.ProgramPurchase;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionDescriptor;
import com.norlato.api.domain.session.SessionLoadResult;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.onboarding.OnboardingActivity;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.state.SessionManager;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.g.ApiTask;
import com.norlato.tasks.session.CreateSessionFromShellTask;
import com.norlato.tasks.sessions.CurrentProgramSessionTask;
import com.norlato.tasks.sessions.CurrentSessionTask;
import com.norlato.tasks.sessions.SessionTask;
import com.norlato.tasks.template.CreateSessionFromTemplateTask;
import com.norlato.tasks.template.GetTemplateTask;

import java.util.List;

/**
 * Hosts the session previews opened through the app paths /sessions/new (the next program
 * session), /sessions/current (the current freestyle session), /sessions/&lt;id&gt;,
 * /sessionlists/&lt;shellId&gt; (a new session from a shell) and /templates/&lt;templateId&gt; (a new
 * session from a template). The session is loaded or created first, then the matching preview
 * fragment is shown: the fit test preview, the program/shell preview or the freestyle preview.
 */
public class SessionPreviewActivity extends NorlaToActivity {

    /**
     * Every preview is put in under this one tag with FragmentUtils.replace, so showing a new
     * preview replaces the old one.
     */
    private static final String TAG_CONTENT_FRAGMENT = "CONTENT_FRAGMENT";

    /**
     * First path segment; the second is an id or one of ID_NEW and ID_CURRENT.
     */
    private static final String SEGMENT_SESSIONS = "sessions";
    private static final String SEGMENT_SESSION_LISTS = "sessionlists";
    private static final String SEGMENT_TEMPLATES = "templates";
    private static final String ID_NEW = "new";
    private static final String ID_CURRENT = "current";

    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_session_preview);
        loadingView = findViewById(R.id.session_preview_loading);

        // A re-created activity loads again, so no restored preview is kept under the new one.
        FragmentUtils.removeAllExcept(getSupportFragmentManager(), TAG_MENU);
        // A URI that is not a preview path opens home and closes this screen instead of leaving an
        // empty preview.
        if (!loadFromPath(getIntent().getData())) {
            AppPathNavigator.openPath(this, AppPaths.getHome());
            finish();
        }
    }

    /**
     * Starts loading the session the path names. Returns false when the path is not a preview
     * path.
     */
    private boolean loadFromPath(Uri data) {
        if (data == null) {
            return false;
        }
        final List<String> segments = data.getPathSegments();
        // /sessions/new gives the segments [sessions, new]; /sessions alone gives one segment and
        // is rejected.
        if (segments == null || segments.size() < 2 || TextUtils.isEmpty(segments.get(1))) {
            return false;
        }
        final String section = segments.get(0);
        final String id = segments.get(1);

        if (SEGMENT_SESSIONS.equals(section)) {
            if (ID_NEW.equals(id)) {
                loadProgramSession();
            } else if (ID_CURRENT.equals(id)) {
                loadCurrentSession();
            } else {
                // Any other id under sessions is taken as a session id and fetched directly.
                getTaskManager().execute(new SessionTask(id), new SessionTaskCallback<Session>() {
                    @Override
                    protected void onSuccess(@NonNull Session result) {
                        super.onSuccess(result);
                        showSession(result);
                    }
                });
            }
            // True means a load has started; its result comes later through the task callback.
            return true;
        }
        if (SEGMENT_SESSION_LISTS.equals(section)) {
            createSessionFromShell(id);
            return true;
        }
        if (SEGMENT_TEMPLATES.equals(section)) {
            getTaskManager().execute(new GetTemplateTask(id), new TemplatePreviewCallback(this));
            return true;
        }
        return false;
    }

    /**
     * The next session of the user's program.
     */
    private void loadProgramSession() {
        getTaskManager().execute(new CurrentProgramSessionTask(), new SessionTaskCallback<SessionLoadResult>() {
            @Override
            protected void onSuccess(@NonNull SessionLoadResult result) {
                super.onSuccess(result);
                // The task can succeed without a session; the result then carries the reason as an
                // exception, and that exception picks the redirect.
                if (result.session != null) {
                    showSession(result.session);
                } else {
                    showNoSession(result.exception);
                }
            }
        });
    }

    /**
     * The current freestyle session, which comes from a template: the template is loaded and
     * shown with this session.
     */
    private void loadCurrentSession() {
        getTaskManager().execute(new CurrentSessionTask(), new SessionTaskCallback<Session>() {
            @Override
            protected void onSuccess(@NonNull Session result) {
                super.onSuccess(result);
                if (result.hasTemplateId()) {
                    // Shown again because super.onSuccess has just hidden it and a second load
                    // starts.
                    showLoading(true);
                    getTaskManager().execute(new GetTemplateTask(result.getTemplateId()),
                            new TemplatePreviewCallback(SessionPreviewActivity.this));
                } else {
                    // A session without a template id is shown as a program session.
                    showCurrentProgramSessionPreview(result);
                }
            }
        });
    }

    private void createSessionFromShell(String shellId) {
        getTaskManager().execute(new CreateSessionFromShellTask(shellId), new SessionTaskCallback<SessionLoadResult>() {
            @Override
            protected void onSuccess(@NonNull SessionLoadResult result) {
                super.onSuccess(result);
                if (result.session != null) {
                    // A re-created activity then loads this session instead of making another.
                    getIntent().setData(Uri.parse(AppPaths.getSessions() + "/" + result.session.getId()));
                    showSession(result.session);
                } else {
                    showNoSession(result.exception);
                }
            }
        });
    }

    /**
     * A session made from a shell is shown once its shell is fetched, since the fit test flag
     * comes only from the shell; any other session is shown at once.
     */
    private void showSession(Session session) {
        if (session.hasSessionShellId()) {
            // The shell callback is called directly on this thread; no task is started here.
            new SessionShellCallback(this).onSuccess(session);
        } else {
            showCurrentProgramSessionPreview(session);
        }
    }

    /**
     * No session could be made: a free user at the session limit goes to the subscriptions, a
     * user without assessment to the onboarding, and a user without a program to the programs.
     */
    private void showNoSession(Exception exception) {
        // Checked by type in this order; any other exception, null included, ends in the error
        // dialog.
        if (exception instanceof SessionsApi.SessionLimitReachedException) {
            AppPathNavigator.openPath(this, AppPaths.getSubscriptions());
            finish();
        } else if (exception instanceof SessionsApi.NeedsAssessmentException) {
            OnboardingActivity.startMe(this);
            finish();
        } else if (exception instanceof SessionsApi.ProgramNotFoundException) {
            AppPathNavigator.openPath(this, AppPaths.getPrograms());
            finish();
        } else {
            showError(exception);
        }
    }

    /**
     * Shows a program or shell session: the fit test preview for a fit test, otherwise the session
     * preview.
     */
    public void showCurrentProgramSessionPreview(Session session) {
        // Keeps a late result from replacing fragments on an activity that is closing.
        if (isFinishing()) {
            return;
        }
        showLoading(false);
        if (session.isFitTest()) {
            final FitTestSessionPreviewFragment fragment = new FitTestSessionPreviewFragment();
            fragment.bindSession(session);
            FragmentUtils.replace(getSupportFragmentManager(), TAG_CONTENT_FRAGMENT, fragment, R.id.dashboard_content);
        } else {
            final SessionPreviewFragment fragment = new SessionPreviewFragment();
            fragment.bindSession(session);
            FragmentUtils.replace(getSupportFragmentManager(), TAG_CONTENT_FRAGMENT, fragment, R.id.dashboard_content);
            // Only the non-fit-test preview loads favorite state; an empty template id, as a
            // program session may have, loads nothing.
            loadFavorite(fragment, session.getTemplateId());
        }
    }

    /**
     * Shows a template: the current freestyle session is used when it was started from this
     * template and is still open; otherwise a new session is started from the template.
     */
    public void showTemplatePreview(final SessionDescriptor template) {
        if (isFinishing()) {
            return;
        }
        final Session current = SessionManager.getInstance().getCurrentFreestyleSession();
        // Reuse needs the same template and neither a complete nor an abandon date; otherwise a
        // new session is made, so reopening a finished template starts over.
        if (current != null && TextUtils.equals(current.getTemplateId(), template.getId())
                && current.getCompleteDate() == null && current.getAbandonDate() == null) {
            showFreestylePreview(template, current);
            return;
        }

        showLoading(true);
        // A failure here goes through SessionTaskCallback to the error dialog.
        getTaskManager().execute(new CreateSessionFromTemplateTask(template.getId()), new SessionTaskCallback<Session>() {
            @Override
            protected void onSuccess(@NonNull Session result) {
                super.onSuccess(result);
                showFreestylePreview(template, result);
            }
        });
    }

    private void showFreestylePreview(SessionDescriptor template, Session session) {
        if (isFinishing()) {
            return;
        }
        showLoading(false);
        final FreestyleSessionPreviewFragment fragment = new FreestyleSessionPreviewFragment();
        // Both the template and the session are set before the fragment is added.
        fragment.setSession(template);
        fragment.bindSession(session);
        FragmentUtils.replace(getSupportFragmentManager(), TAG_CONTENT_FRAGMENT, fragment, R.id.dashboard_content);
        loadFavorite(fragment, template.getId());
    }

    /**
     * The favorite flag and the purchase decide the favorite menu item of the preview.
     */
    private void loadFavorite(final SessionPreviewFragment fragment, String templateId) {
        if (TextUtils.isEmpty(templateId)) {
            return;
        }
        // The result can arrive after the fragment was replaced; the fragment is still updated,
        // but the menu is rebuilt only while the activity is open.
        ApiTask.executeWithPurchase(getTaskManager(), templateId, new ApiTask.PurchaseCallback() {
            @Override
            public void onResult(boolean success, ProgramPurchase program) {
                // The call's success flag is what marks the template as favorite.
                fragment.setFavorite(success).setPurchase(program);
                if (!isFinishing()) {
                    invalidateOptionsMenu();
                }
            }
        });
    }

    private void showLoading(boolean loading) {
        // Null if the layout has no such view; then loading is not shown at all.
        if (loadingView != null) {
            loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Any load error is shown in a dialog; closing it opens home and leaves the preview.
     */
    private void showError(Exception exception) {
        if (isFinishing()) {
            return;
        }
        showLoading(false);
        // A null exception, as from a load that gives no reason, shows the generic load error
        // text.
        final String message = exception != null
                ? ErrorMessages.getErrorMessage(this, exception)
                : getString(R.string.session_preview_load_error);
        new AlertDialogFragment.AlertBuilder()
                .setMessage(message)
                .setCancelListener(new AlertDialogFragment.CancelListener() {
                    @Override
                    public void onCancelled() {
                        leaveToHome();
                    }
                })
                .setDismissListener(new AlertDialogFragment.DismissListener() {
                    @Override
                    public void onDismissed() {
                        leaveToHome();
                    }
                })
                .build()
                .showInManager(getSupportFragmentManager());
    }

    private void leaveToHome() {
        // NEW_TASK with CLEAR_TASK drops the whole back stack, so going back from home does not
        // return to this preview.
        AppPathNavigator.openPathWithFlags(this, AppPaths.getHome(),
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
    }

    /**
     * Listener of the loads this activity runs. Its failure path shows the error and leaves the
     * preview; subclasses call super.onSuccess first so the loading view is hidden.
     *
     * @param <T> The result type of the task.
     */
    abstract class SessionTaskCallback<T> extends TaskListener<T> {

        @Override
        protected void onSuccess(T result) {
            super.onSuccess(result);
            // Runs before the subclass body, which is why subclasses that start a second load show
            // the loading view again.
            showLoading(false);
        }

        @Override
        protected void onFailure(Exception exception) {
            super.onFailure(exception);
            // Every failed session or template load ends in the error dialog and, through it, at
            // home.
            showError(exception);
        }
    }
}

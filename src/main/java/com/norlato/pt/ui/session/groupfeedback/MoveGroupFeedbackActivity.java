/*
 * Hosts the group feedback screen, which lists the session's moves that request feedback so the
 * user can rate each one. onCreate reads the session id, builds the presenter with a task-backed
 * data source and a navigator made of activity transitions, then wires up the views. The presenter
 * is attached in onStart and detached in onStop, so loading results only reach this view while it
 * is visible. The view methods pass presenter calls on to the adapter, the done button, the
 * progress bar and the error texts.
 */
package com.norlato.pt.ui.session.groupfeedback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.core.ui.WindowUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.session.ComponentPreviewActivity;
import com.norlato.pt.ui.session.RequestFeedbackFilter;
import com.norlato.pt.ui.session.summary.SessionReportActivity;

import java.util.Collection;

public class MoveGroupFeedbackActivity extends NorlaToActivity implements MoveGroupContract.MoveGroupView {

    private MoveGroupContract.MoveGroupPresenter moveGroupPresenter;
    private String sessionId;
    private MovesFeedbackAdapter componentsAdapter;
    private View doneButton;
    private View progressBar;
    private TextView errorTitle;
    private TextView errorDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_move_group_feedback);

        // Must run before the presenter is built, since the data source takes the session id read
        // here; a missing extra leaves it null.
        injectExtras();

        // Created before initViews because the method reference handed to the adapter there reads
        // this field at once and would throw on null.
        moveGroupPresenter = new MoveGroupPresenterImpl(
                new TaskMoveGroupDataSource(getTaskManager(), sessionId),
                new MoveGroupContract.MoveGroupNavigator() {
                    @Override
                    public void openReport() {
                        // Finishing after starting the report keeps this screen off the back
                        // stack.
                        SessionReportActivity.startMe(MoveGroupFeedbackActivity.this, sessionId);
                        finish();
                    }

                    @Override
                    public void close() {
                        finish();
                    }

                    @Override
                    public void openPreview(SessionComponent component, Session session) {
                        // The preview starts without finishing this screen, so going back returns
                        // here and onStart attaches the presenter again.
                        ComponentPreviewActivity.startMe(MoveGroupFeedbackActivity.this,
                                session,
                                component,
                                new RequestFeedbackFilter());
                    }
                });

        initViews();
    }

    private void initViews() {
        initToolbar();

        RecyclerView componentsView = findViewById(R.id.move_group_feedback_list);
        componentsView.setLayoutManager(new LinearLayoutManager(this));

        // New rows slide in from the bottom with a decelerating curve instead of the default add
        // animation.
        componentsView.setItemAnimator(new DefaultItemAnimator(){
            public boolean animateAdd(RecyclerView.ViewHolder holder) {
                Animation animation = AnimationUtils.makeInChildBottomAnimation(MoveGroupFeedbackActivity.this);
                animation.setInterpolator(new DecelerateInterpolator());
                holder.itemView.startAnimation(animation);
                // The view runs its own animation, so the add is reported finished at once.
                dispatchAddFinished(holder);
                // False tells the animator there is no pending work to run for this add.
                return false;
            }
        });

        componentsView.setAdapter(componentsAdapter = new MovesFeedbackAdapter());

        componentsAdapter.setListener(moveGroupPresenter::onComponentClicked);

        doneButton = findViewById(R.id.move_group_feedback_done);
        doneButton.setOnClickListener(v -> moveGroupPresenter.onDoneClicked());

        progressBar = findViewById(R.id.move_group_feedback_progress);

        errorTitle = findViewById(R.id.move_group_feedback_error_title);
        errorDescription = findViewById(R.id.move_group_feedback_error_description);
    }

    protected void initToolbar()
    {
        Toolbar toolbar = findViewById(R.id.move_group_feedback_toolbar);
        // The toolbar is optional in the layout; without it no action bar is set.
        if (toolbar != null) {
            WindowUtils.setStatusBarTopMargin(toolbar);

            setSupportActionBar(toolbar);
        }
    }

    private void injectExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The key must match the one written by startMe.
            sessionId = extras.getString("SESSION_ID");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each attach triggers the presenter's loads, so coming back from the preview fetches the
        // session again.
        moveGroupPresenter.attachView(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        moveGroupPresenter.detachView();
    }

    @Override
    public void showMovesList(Collection<SessionComponent> components) {
        componentsAdapter.setComponents(components);
    }

    @Override
    public void setMovesClickable(boolean clickable) {
        componentsAdapter.setClickable(clickable);
    }

    @Override
    public void showProgress() {
        ViewAnimations.fadeIn(progressBar);
    }

    @Override
    public void hideProgress() {
        ViewAnimations.fadeOut(progressBar);
    }

    @Override
    public void setDoneEnabled(boolean enabled) {
        doneButton.setEnabled(enabled);
    }

    @Override
    public void showError(int title, int message) {
        // Title and message are string resource ids, resolved by setText(int).
        errorTitle.setText(title);
        errorDescription.setText(message);

        ViewAnimations.fadeIn(errorTitle);
        ViewAnimations.fadeIn(errorDescription);
    }

    @Override
    public void hideError() {
        ViewAnimations.fadeOut(errorTitle);
        ViewAnimations.fadeOut(errorDescription);
    }

    public static void startMe(Context context, String sessionId) {
        Intent intent = new Intent(context, MoveGroupFeedbackActivity.class);
        // Uses the same SESSION_ID key that injectExtras reads.
        intent.putExtra("SESSION_ID", sessionId);
        context.startActivity(intent);
    }
}

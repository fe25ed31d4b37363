/*
 * Lists the interactive components of the session given through the builder, loaded by a
 * background task. Tapping a component opens a preview, except for audio coaching sessions.
 * onViewCreated must run initViews before reloadData, because the task callbacks use the adapter
 * and the progress view. When the task succeeds the adapter gets the components; when it fails the
 * progress view hides and an error view fades in, with its text chosen by the network state at
 * that moment.
 */
package com.norlato.pt.ui.session.summary;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.core.network.NetworkUtils;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.common.LoadingView;
import com.norlato.pt.ui.session.ComponentPreviewActivity;
import com.norlato.pt.ui.session.SessionComponentsAdapter;
import com.norlato.tasks.BackoffRetryPolicy;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.sessions.ComponentList;
import com.norlato.tasks.sessions.SessionComponentsTask;

public class SessionReportMovesFragment extends BaseFragment {

    /**
     * Set only by the builder; when it is null, reloadData loads nothing and the list stays empty.
     */
    private Session session;

    private SessionComponentsAdapter adapter;

    /**
     * findViewById returns null if the layout has no view with the id, so every use of these views
     * is guarded, apart from the progress view in the task callbacks.
     */
    @Nullable
    private LoadingView progressView;
    @Nullable
    private View errorView;
    @Nullable
    private TextView errorTitleView;
    @Nullable
    private TextView errorDescriptionView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_session_report_moves, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        reloadData();
    }

    private void initViews(View view) {
        progressView = view.findViewById(R.id.session_report_moves_progress);
        errorView = view.findViewById(R.id.error_view);
        errorTitleView = view.findViewById(R.id.error_view_title);
        errorDescriptionView = view.findViewById(R.id.error_view_description);

        adapter = new SessionComponentsAdapter();
        // Rows are clickable when there is no session or the session is not audio coaching.
        adapter.setClickable(session == null || !session.isAudioCoaching());
        adapter.setOnItemClickListener(new SessionComponentsAdapter.OnComponentClickListener() {
            @Override
            public void onComponentClick(SessionComponent component) {
                // The audio coaching check is repeated when the click happens, so a click never
                // opens a preview for such a session.
                if (!session.isAudioCoaching()) {
                    ComponentPreviewActivity.startMe(getActivity(), session, component);
                }
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.session_report_moves_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void reloadData() {
        super.reloadData();
        if (session != null) {
            // Fetches only components of SessionComponent.INTERACTIVE_TYPES for this session id,
            // with a backoff retry policy attached to the task.
            getTasks().execute(
                    new SessionComponentsTask(session.getId(), SessionComponent.INTERACTIVE_TYPES).retryPolicy(new BackoffRetryPolicy()),
                    new TaskListener<ComponentList>() {

                        @Override
                        public void onSuccess(ComponentList componentList) {
                            super.onSuccess(componentList);
                            // A null result keeps the current rows, but the progress view is
                            // hidden either way.
                            if (componentList != null) {
                                adapter.setComponents(componentList.components);
                            }
                            progressView.hide();
                        }

                        @Override
                        protected void onFailure(Exception e) {
                            super.onFailure(e);
                            // The progress view is hidden before the error shows, so the two never
                            // appear together.
                            progressView.hide();
                            showError();
                        }

                    }
            );
        }
    }

    private void showError() {
        if (errorView != null) {
            ViewAnimations.fadeIn(errorView);

            // The connection is checked when the error is shown: offline gives the no-network
            // texts, and anything else gives the unexpected-error texts.
            if (!NetworkUtils.isConnected()) {
                setErrorTitle(R.string.error_view_title_no_network);
                setErrorDescription(R.string.offline_description);
            } else {
                setErrorTitle(R.string.error_view_title_unexpected);
                setErrorDescription(R.string.error_view_description_unexpected);
            }
        }
    }

    private void setErrorTitle(int titleResId) {
        if (errorTitleView != null) {
            errorTitleView.setText(titleResId);
        }
    }

    private void setErrorDescription(int descriptionResId) {
        if (errorDescriptionView != null) {
            errorDescriptionView.setText(descriptionResId);
        }
    }

    //region Builder

    public static class SessionReportMovesFragmentBuilder {

        private Session session;

        public SessionReportMovesFragmentBuilder setSession(Session session) {
            this.session = session;
            return this;
        }

        /**
         * The session goes straight onto the field; no arguments Bundle is used.
         */
        public SessionReportMovesFragment build() {
            final SessionReportMovesFragment f = new SessionReportMovesFragment();
            f.session = session;
            return f;
        }
    }

    //endregion
}

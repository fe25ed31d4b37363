/*
 * Keeps a goals card in step with the current user, the selected program and a supplied list of
 * sessions. onCreate registers a receiver for three action strings and binds once right away, and
 * each matching broadcast then re-reads the user and program and rebinds them, while bindData
 * pushes sessions separately. onDestroy unregisters the receiver, and every bind is skipped once
 * isDestroyed() reports true, so late broadcasts or calls change nothing.
 */
package com.norlato.pt.ui.home.dashboard;

import android.content.Intent;
import android.content.IntentFilter;

import com.norlato.api.domain.program.ProgramSelection;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.user.User;
import com.norlato.core.broadcast.ActionReceiver;
import com.norlato.state.ApplicationState;
import com.norlato.state.ProgramManager;

import java.util.List;

/**
 * A dashboard card ViewHolder for presenting the segmented goals as a card.
 */
public class GoalsSegmentCardViewHolder extends DashboardCardViewHolder {

    private final GoalsSegmentCardView view;

    /**
     * Any matching intent triggers a full re-read of user and program; the intent's own contents
     * are ignored.
     */
    private final ActionReceiver receiver = new ActionReceiver() {
        @Override
        protected void onReceive(Intent intent) {
            updateView();
        }
    };

    public GoalsSegmentCardViewHolder(GoalsSegmentCardView view) {
        super(view);
        this.view = view;
    }

    @Override
    void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter();
        filter.addAction("ApplicationState.ACTION_USER_UPDATED");
        filter.addAction("ProgramManager.ACTION_PROGRAM_CHANGED");
        filter.addAction("ProgramManager.ACTION_PROGRAM_UPDATED");
        receiver.register(filter);

        // Initial bind, so the card shows data before any broadcast arrives.
        updateView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        receiver.unregister();
    }

    /**
     * Update view with latest user and program data.
     */
    private void updateView() {
        if (!isDestroyed()) {
            User user = ApplicationState.getInstance().getUser();
            ProgramSelection program = ProgramManager.getInstance().getProgramSelection();

            view.bindUserAndProgram(user, program);
        }
    }

    public void bindData(List<Session> sessions) {
        if (!isDestroyed()) {
            view.bindSessions(sessions);
        }
    }
}

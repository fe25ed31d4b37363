/*
 * Keeps the profile card in step with the user and the program. onCreate registers a local
 * receiver for three actions and refreshes the view at once, and each matching broadcast refreshes
 * it again with the user from ApplicationState and the program from ProgramManager. onDestroy sets
 * the destroyed flag before unregistering, so updateView ignores a broadcast that arrives in
 * between. The adapter calls onCreate when the holder is created and again on every bind, and
 * calls onDestroy on removal, replacement or teardown.
 */
package com.norlato.pt.ui.home.dashboard;

import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.norlato.api.domain.program.UserProgram;
import com.norlato.api.domain.user.User;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.state.ApplicationState;
import com.norlato.state.ProgramManager;

public class ProfileCardViewHolder extends DashboardCardViewHolder {
    private final ProfileCard view;
    private final IntentReceiverBase receiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(Intent intent) {
            updateView();
        }
    };

    public ProfileCardViewHolder(@NonNull ProfileCard itemView) {
        super(itemView);
        this.view = itemView;
    }

    @Override
    void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ApplicationState.ACTION_USER_UPDATED");
        filter.addAction("ProgramManager.ACTION_PROGRAM_CHANGED");
        filter.addAction("ProgramManager.ACTION_PROGRAM_UPDATED");
        this.receiver.registerLocal(filter);

        updateView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        this.receiver.unregisterLocal();
    }

    private void updateView() {
        if (!isDestroyed()) {
            User user = ApplicationState.getInstance().getUser();
            UserProgram program = ProgramManager.getInstance().getProgram();
            this.view.updateProfile(user, program);
        }
    }
}

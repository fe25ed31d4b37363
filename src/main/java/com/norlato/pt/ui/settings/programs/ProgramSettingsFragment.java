/*
 * Settings screen that shows the user's current program name; its row opens program selection and
 * its button opens subscription management. The name is first taken from the program
 * ProgramManager already holds, then replaced by the result of refreshProgram, and a refresh error
 * shows the "no program" text. A local receiver registered from onCreate to onDestroy reruns that
 * refresh whenever a broadcast with either program action arrives.
 */
package com.norlato.pt.ui.settings.programs;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norlato.api.domain.program.UserProgram;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.state.ProgramManager;
import com.norlato.utils.SubscriptionUtils;

public class ProgramSettingsFragment extends BaseFragment {

    private UserProgram program;
    private TextView programValue;

    /* Receivers */

    private IntentReceiverBase programChangeReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(Intent intent) {
            reloadData();
        }
    };

    /* Lifecycle */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_settings_programs, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
        this.setupSubscriptionButton(view);
        // Runs after initViews, so the cached name shown there is overwritten by the refreshed
        // result.
        reloadData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("ProgramManager.ACTION_PROGRAM_CHANGED");
        filter.addAction("ProgramManager.ACTION_PROGRAM_UPDATED");
        // Must stay paired with unregisterLocal in onDestroy.
        this.programChangeReceiver.registerLocal(filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        this.programChangeReceiver.unregisterLocal();
    }

    /* Actions/Overrides */

    @Override
    public void reloadData() {
        super.reloadData();

        // onError clears program, and the text update turns that into the "no program" message.
        ProgramManager.getInstance().refreshProgram(new ProgramManager.Listener() {
            @Override
            public void onSuccess(UserProgram program) {
                setProgram(program);
            }

            @Override
            public void onError(Exception error) {
                setProgram(null);
            }
        });
    }

    /* Interface */

    private void initViews(View v) {
        TextView title = v.findViewById(R.id.program_title);
        this.programValue = v.findViewById(R.id.program_value);

        View container = v.findViewById(R.id.program_container);

        if (title != null) {
            title.setText(R.string.program_settings_program);
        }
        if (container != null) {
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProgramSelection();
                }
            });
        }

        if (this.programValue != null) {
            // Shows ProgramManager's held program straight away. A null program, or one whose
            // getProgram is null, leaves the layout's text unchanged.
            this.program = ProgramManager.getInstance().getProgram();
            if(this.program != null && program.getProgram() != null) {
                programValue.setText(program.getProgram().getName());
            }
        }
    }

    private void setupSubscriptionButton(View v) {
        Button manageSubscriptionButton = v.findViewById(R.id.settings_manage_premium_subscription_button);
        manageSubscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SubscriptionUtils.openManageSubscription(getActivity());
            }
        });
    }

    /* Utilities */

    private void setProgram(UserProgram currentProgram) {
        this.program = currentProgram;
        updateProgramText();
    }

    private void updateProgramText() {
        // Results can arrive after the fragment has left its activity. getString would then throw
        // for lack of a context, so views are only touched while the fragment is added.
        if(this.isAdded() && !this.isDetached() && this.programValue != null) {
            if(this.program != null) {
                // A program whose getProgram is null keeps the previous text rather than showing
                // "no program".
                if(this.program.getProgram() != null) {
                    this.programValue.setText(this.program.getProgram().getName());
                }
            } else {
                this.programValue.setText(getString(R.string.program_settings_no_program));
            }
        }
    }

    private void openProgramSelection() {
        AppPathNavigator.openPath(getContext(), AppPaths.getPrograms());
    }
}

/*
 * Shows a radio group of three fitness levels and submits the chosen one. onViewCreated restores a
 * level saved in UserSavedState and keeps the continue button enabled only while getSelectedLevel
 * is above 0. A tap logs an analytics event and calls submitAssessment. That saves the level
 * locally before AddAssessmentTask runs. On success it sets the completion flags and finishes the
 * activity with RESULT_OK. On failure it hides the progress and shows an error.
 */
package com.norlato.pt.ui.onboarding.assessment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.user.FitnessPreferences;
import com.norlato.core.ui.ProgressDialogFragment;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.state.UserSavedState;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.user.AddAssessmentTask;

/**
 * Fitness assessment of the new-user onboarding: the user picks a fitness level, which is stored
 * and submitted. Once it is accepted, onboarding is complete and the host activity finishes with
 * RESULT_OK.
 */
public class AssessmentFragment extends BaseFragment {

    private RadioGroup levelGroup;
    private Button continueButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_assessment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        levelGroup = view.findViewById(R.id.assessment_fitness_level);
        continueButton = view.findViewById(R.id.assessment_continue_button);

        // A level stored earlier is selected again.
        FitnessPreferences stored = UserSavedState.getOnboardingAssessment();
        if (stored != null) {
            checkLevel(stored.getFitnessLevel());
        }
        // Set here as well as in the listener, because checkLevel above checks a button before the
        // listener is attached and so produces no change event.
        continueButton.setEnabled(getSelectedLevel() > 0);

        levelGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                continueButton.setEnabled(getSelectedLevel() > 0);
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int level = getSelectedLevel();
                // Checked again although the button is disabled at 0, so a click can never submit
                // level 0.
                if (level > 0) {
                    new AnalyticsManager.ViewActionEvent("Fitness Assessment - Next - Tapped")
                            .put("Fitness Level", String.valueOf(level))
                            .send();
                    submitAssessment(level);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        new AnalyticsManager.ViewActionEvent("Fitness Assessment - Presented").send();
    }

    /**
     * 1 to 3 for the three levels shown, 0 while none is selected.
     */
    private int getSelectedLevel() {
        int checkedId = levelGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.assessment_level_beginner) {
            return 1;
        } else if (checkedId == R.id.assessment_level_intermediate) {
            return 2;
        } else if (checkedId == R.id.assessment_level_advanced) {
            return 3;
        }
        return 0;
    }

    /**
     * Inverse of getSelectedLevel; a stored level outside 1 to 3 checks nothing, which leaves the
     * continue button disabled.
     */
    private void checkLevel(int level) {
        if (level == 1) {
            levelGroup.check(R.id.assessment_level_beginner);
        } else if (level == 2) {
            levelGroup.check(R.id.assessment_level_intermediate);
        } else if (level == 3) {
            levelGroup.check(R.id.assessment_level_advanced);
        }
    }

    private void submitAssessment(int level) {
        final FitnessPreferences assessment = new FitnessPreferences();
        assessment.setFitnessLevel(level);
        // Saved before the request, so a reopened screen shows this level even if the submit
        // fails.
        UserSavedState.setOnboardingAssessment(assessment);

        getTasks().execute(new AddAssessmentTask(assessment), new TaskListener<Void>() {
            @Override
            protected void onStart() {
                // Shown in the child fragment manager and hidden again from both onSuccess and
                // onFailure.
                ProgressDialogFragment.showProgress(getChildFragmentManager());
            }

            @Override
            protected void onSuccess(Void result) {
                ProgressDialogFragment.hideProgress(getChildFragmentManager());
                // These flags change only after the assessment was accepted; a failure leaves them
                // as they were.
                UserSavedState.setAssessmentCompleted(true);
                UserSavedState.setAssessmentRequired(false);
                UserSavedState.setOnboardingComplete(true);

                // The fragment may have been detached while the task ran; then getActivity is null
                // and nothing is finished.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }

            @Override
            protected void onFailure(Exception e) {
                ProgressDialogFragment.hideProgress(getChildFragmentManager());
                ErrorMessages.showError(getActivity(), e);
            }
        });
    }
}

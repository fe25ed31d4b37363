/*
 * Collects feedback on one finished session component: completed reps or seconds from a wheel
 * picker, and a hardness from FeedbackHardnessView. bindComponent reads and writes the views found
 * in onViewCreated, so it needs the view to exist first. It seeds the picker from the component's
 * recorded value or its target. Replay writes the picked values into the component and calls
 * onReplay. Next also stamps the finish time, adds a ComponentFinishedEvent to SessionStateStore,
 * sends two analytics events and calls onNext.
 */
package com.norlato.pt.ui.session.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norlato.analytics.Analytics;
import com.norlato.api.domain.session.ComponentFinishedEvent;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.common.NorlaToWheelView;
import com.norlato.pt.ui.session.player.FeedbackHardnessView.Hardness;
import com.norlato.state.ProfileStateManager;
import com.norlato.state.SessionStateStore;

import java.util.Date;

public final class FeedbackFragment extends BaseFragment {

    private ImageButton musicButton;
    private TextView titleText;
    private TextView questionText;
    NorlaToWheelView picker;
    FeedbackHardnessView hardnessView;

    Session session;
    SessionComponent component;
    FeedbackWheelAdapter adapter;
    Button nextButton;

    FeedbackListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_feedback, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleText = (TextView) view.findViewById(R.id.title);
        questionText = (TextView) view.findViewById(R.id.question);
        picker = (NorlaToWheelView) view.findViewById(R.id.picker);
        hardnessView = (FeedbackHardnessView) view.findViewById(R.id.hardness);
        musicButton = (ImageButton) view.findViewById(R.id.session_music_button);

        ((ImageButton) view.findViewById(R.id.replay)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This handler uses component, adapter and the picker, so it relies on
                // bindComponent having run with a non-null component.
                if (listener != null) {
                    component.setDifficulty(hardnessToDifficulty(hardnessView.getHardness()));
                    int timeComplete = adapter.getValue(picker.getCurrentItem());

                    // The value counts as reps when the component has reps or asks for REPS
                    // feedback. Otherwise it counts as seconds.
                    if (component.hasReps() || component.getFeedbackType() == SessionComponent.FeedbackType.REPS) {
                        component.setCompletedReps(timeComplete);
                    } else {
                        // Time is rounded down to a multiple of 5. For example, 47 becomes 45.
                        timeComplete = timeComplete - (timeComplete % 5);
                        component.setCompletedTime(timeComplete);
                    }

                    listener.onReplay();
                }
            }
        });
        nextButton = (Button) view.findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button stays disabled until bindComponent enables it again. A second tap
                // therefore cannot record the same component twice.
                nextButton.setEnabled(false);
                if (session != null && component != null) {

                    int timeComplete = adapter.getValue(picker.getCurrentItem());
                    Hardness hardness = hardnessView.getHardness();
                    // The chosen hardness is kept in a local variable before the view is reset to
                    // NORMAL, and the component's difficulty below is taken from that local.
                    hardnessView.setHardness(Hardness.NORMAL);
                    int result = 0;

                    if (component.hasReps() || component.getFeedbackType() == SessionComponent.FeedbackType.REPS) {
                        component.setCompletedReps(timeComplete);
                        // The result is the percentage of the target, truncated. For example, 8
                        // reps against a target of 12 gives 66.
                        result = (int) ((component.getCompletedReps() * 1d / component.getTarget()) * 100d);
                    } else {
                        timeComplete = timeComplete - (timeComplete % 5);
                        component.setCompletedTime(timeComplete);
                        result = (int) ((component.getCompletedTime() * 1d / component.getTarget()) * 100d);
                    }

                    component.setDifficulty(hardnessToDifficulty(hardness));
                    component.setFinishedAt(new Date());
                    // The event is created only after the completed value, difficulty and finish
                    // time have been set on the component.
                    ComponentFinishedEvent event = new ComponentFinishedEvent(session, component);
                    SessionStateStore.getInstance().addEvent(event);

                    Analytics.getInstance()
                             .newEvent("Move Feedback")
                             .addParam("result", String.valueOf(result))
                             .addParam("difficulty", String.valueOf(component.getDifficulty()))
                             .send();

                    Analytics.getInstance().trackEvent("Finished Component",
                            session.getAnalyticsProperties(ProfileStateManager.getInstance().getProfile(), component));
                }

                // onNext is called even when no session or component is bound, so the listener
                // always gets the chance to advance.
                if (listener != null) {
                    listener.onNext();
                }
            }
        });
    }

    public void setListener(FeedbackListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the bound session and component. When the component is null, the views keep their
     * previous content. The next button's label comes from nextComponent: its name formatted into
     * session_continue, or session_finish when there is no next component.
     */
    public void bindComponent(Session session, SessionComponent component, SessionComponent nextComponent) {
        this.session = session;
        this.component = component;

        if (component != null) {
            titleText.setText(component.getName());
            questionText.setText(
                    component.getFeedbackType() == SessionComponent.FeedbackType.REPS ?
                            R.string.session_how_many_reps_did_you_complete :
                            R.string.session_how_long_did_you_keep_up);
            hardnessView.setHardness(difficultyToHardness(component.getDifficulty()));

            adapter = new FeedbackWheelAdapter(getActivity(), component);
            picker.setAdapter(adapter);

            // The seed value is chosen by feedback type alone: completed reps for REPS, completed
            // time otherwise.
            int currentValue = component.getFeedbackType() == SessionComponent.FeedbackType.REPS ?
                    component.getCompletedReps() : component.getCompletedTime();
            // A component with nothing recorded starts the wheel at its target. For example, 0
            // completed reps with a target of 12 selects the position of 12.
            if (currentValue == 0) currentValue = component.getTarget();
            int index = adapter.getPosition(currentValue);
            picker.setSelectedItem(index);
        }

        // The button is touched only while the fragment is added and its view has been created.
        if (isAdded() && nextButton != null) {
            nextButton.setEnabled(true);
            if (nextComponent != null) {
                nextButton.setText(String.format(getActivity().getString(R.string.session_continue),
                        nextComponent.getName()));
            } else {
                nextButton.setText(R.string.session_finish);
            }
        }
    }

    /**
     * musicButton is assigned in onViewCreated, so this must be called after that.
     */
    public void setMusicButtonListener(View.OnClickListener listener) {
        musicButton.setOnClickListener(listener);
    }

    /**
     * EASY maps to 10, BRUTAL to 1 and anything else to 5. difficultyToHardness reverses this, so
     * any difficulty other than 1 or 10 shows as NORMAL.
     */
    private static int hardnessToDifficulty(Hardness hardness) {
        switch (hardness) {
            case EASY:
                return 10;
            case BRUTAL:
                return 1;
            default:
                return 5;
        }
    }

    private Hardness difficultyToHardness(int difficulty) {
        switch (difficulty) {
            case 1:
                return Hardness.BRUTAL;
            case 10:
                return Hardness.EASY;
            default:
                return Hardness.NORMAL;
        }
    }
}

/*
 * Checks trainer selection from the trainer list. A signed-in demo user opens the list, selects
 * Sam, opens Sam's info from the selected tile and picks Sam there. The result is read back from
 * the trainer API with the current session and distinct id, so it checks what the backend stored,
 * not just what the screen shows.
 */
package com.norlato.pt.ui.onboarding.trainer;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.norlato.api.TrainerApi;
import com.norlato.pt.ui.home.HomeTestBase;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrainerActivityTest extends HomeTestBase {

    /** A trainer tapped twice opens TrainerInfoActivity, whose select button saves the choice. */
    @Test
    public void choosingATrainerSavesIt() throws Exception {
        signInDemo();
        host.launch(new Intent(RuntimeEnvironment.getApplication(), TrainerActivity.class));
        Activity trainers = waitFor(TrainerActivity.class, "Sam");
        tap(text(trainers, "Sam"));
        // Gives the tile time to switch to its selected text before that text is looked up.
        host.runFor(300);
        // The selected tile shows "learn about" instead of the name; a second tap opens the info.
        tap(text(trainers, trainers.getString(com.norlato.pt.R.string.trainer_view_learn_about, "Sam")));
        Activity info = waitFor(TrainerInfoActivity.class, "Sam");
        // The select button is found by a label that contains the trainer's name.
        tap(find(info, Button.class, button -> String.valueOf(button.getText()).contains("Sam")));
        // the info screen's result closes the trainer screen too
        assertTrue("trainer screen closed", host.waitFor(20000, trainers::isFinishing));
        // The first of the user's trainers must be the one just chosen.
        assertEquals("tr-sam", TrainerApi.getInstance().getUserTrainers(ApplicationState.getInstance().getAuthSession(),
                DistinctIdStorage.getInstance().getDistinctId()).get(0).getTrainer().getId());
    }
}

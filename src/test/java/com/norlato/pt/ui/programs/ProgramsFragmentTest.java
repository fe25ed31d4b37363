/*
 * Checks program enrollment. A signed-in demo user opens the programs list, taps Starter and
 * selects it on its details screen. The program manager's current program must then become
 * Starter. currentProgram reads that program's name and returns null while no program is loaded.
 */
package com.norlato.pt.ui.programs;

import android.app.Activity;
import android.widget.Button;

import com.norlato.pt.R;
import com.norlato.pt.ui.home.HomeActivity;
import com.norlato.pt.ui.home.HomeTestBase;
import com.norlato.pt.ui.programs.details.ProgramDetailsActivity;
import com.norlato.state.ProgramManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command runs the app: the details load when their reveal ends
public class ProgramsFragmentTest extends HomeTestBase {

    /** /programs lists the programs; enrolling in one on its details screen makes it the current program. */
    @Test
    public void enrollingChangesTheCurrentProgram() {
        signInDemo();
        open("/programs");
        // Waiting for Get Strong shows that the list has loaded before Starter is tapped.
        Activity home = waitFor(HomeActivity.class, "Get Strong");
        tap(text(home, "Starter"));
        Activity details = waitFor(ProgramDetailsActivity.class, "Starter");
        // the select button takes taps once the user's current program is known
        host.runUntil(20000, activity -> details.findViewById(R.id.program_details_select_button).hasOnClickListeners());
        tap(details.findViewById(R.id.program_details_select_button));
        // Enrollment completes asynchronously, so this waits up to 20 seconds for the manager to
        // report Starter.
        host.runUntil(20000, activity -> "Starter".equals(currentProgram()));
        assertEquals("the current program", "Starter", currentProgram());
    }

    private static String currentProgram() {
        return ProgramManager.getInstance().getProgram() == null ? null
                : ProgramManager.getInstance().getProgram().getProgram().getName();
    }
}

package com.norlato.pt.ui.programs;

import android.app.Activity;
import android.widget.Button;

import com.norlato.pt.ui.home.HomeActivity;
import com.norlato.pt.ui.home.HomeTestBase;
import com.norlato.pt.ui.programs.details.ProgramDetailsActivity;
import com.norlato.state.ProgramManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ProgramsFragmentTest extends HomeTestBase {

    /** /programs lists the programs; enrolling in one on its details screen makes it the current program. */
    @Test
    public void enrollingChangesTheCurrentProgram() {
        signInDemo();
        open("/programs");
        Activity home = waitFor(HomeActivity.class, "Get Strong");
        tap(text(home, "Starter"));
        Activity details = waitFor(ProgramDetailsActivity.class, "Starter");
        Button enroll = find(details, Button.class, Button::isEnabled);
        assertNotNull(enroll);
        System.out.println("ENROLL " + enroll.getText());
        tap(enroll);
        host.runUntil(20000, activity -> ProgramManager.getInstance().getProgram() != null
                && "pg-starter".equals(ProgramManager.getInstance().getProgram().getProgram().getId()));
        assertEquals("pg-starter", ProgramManager.getInstance().getProgram().getProgram().getId());
    }
}

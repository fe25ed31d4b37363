/*
 * Fills in the password settings form opened through its deep link. Two different entries must
 * leave the save button disabled and show the must-match message, and matching entries must enable
 * it. After saving, the test waits for the new-password field to clear, then logs in through
 * PasswordLoginTask with the new password and again with the old one.
 */
package com.norlato.pt.ui.settings.password;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norlato.pt.AppHost;
import com.norlato.pt.R;
import com.norlato.pt.SignedInTestBase;
import com.norlato.tasks.auth.PasswordLoginTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PasswordSettingsTest extends SignedInTestBase {

    @Test
    public void mismatchIsRefusedAndAMatchingPasswordChangesIt() {
        open("/settings/password");
        Activity top = host.runUntil(10000, a -> a.findViewById(R.id.save_password_button) != null);
        assertNotNull(AppHost.describe(top), top.findViewById(R.id.save_password_button));
        EditText password = top.findViewById(R.id.settings_password_new_password);
        EditText confirm = top.findViewById(R.id.settings_password_confirm_password);
        Button save = top.findViewById(R.id.save_password_button);
        TextView status = top.findViewById(R.id.settings_password_status);

        password.setText("fresh-pass1");
        confirm.setText("fresh-pass2");
        // The check runs right after setText with no looper step, so the form has to validate as
        // the text changes.
        assertFalse(save.isEnabled());
        assertEquals(top.getString(R.string.password_settings_passwords_must_match), status.getText().toString());

        // Making the confirmation equal the new password is what re-enables the save button.
        confirm.setText("fresh-pass1");
        assertTrue(save.isEnabled());
        save.performClick();
        // The cleared new-password field is taken as the sign the save finished; the wait fails
        // after 15 s otherwise.
        assertTrue(host.waitFor(15000, () -> password.getText().length() == 0));

        // Signing in with the new password must produce a User, which shows the backend now holds
        // it.
        assertTrue(run(new PasswordLoginTask("demo@workout-app.example", "fresh-pass1"))
                instanceof com.norlato.api.domain.user.User);
        assertTrue(run(new PasswordLoginTask("demo@workout-app.example", "workout1")) instanceof Exception);
    }
}

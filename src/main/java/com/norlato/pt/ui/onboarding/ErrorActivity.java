/*
 * Shows a full-screen ErrorView in the mode passed through the launching intent, and falls back to
 * OFFLINE when none is given. The view gets this activity as its target in onCreate and loses it
 * in onDestroy. In OFFLINE mode the screen closes itself on resume once the network is back.
 * Pressing Back while still offline closes the task's affinity stack instead of returning.
 */
package com.norlato.pt.ui.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norlato.core.network.NetworkUtils;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.pt.ui.NorlaToBaseActivity;
import com.norlato.pt.ui.common.ErrorView;

public class ErrorActivity extends NorlaToBaseActivity
{
    /**
     * Intent extra key holding the ErrorView.Mode; both startMe overloads write it and onCreate
     * reads it.
     */
    private static final String EXTRA_ERROR_MODE = "ErrorActivity.ERROR_MODE";

    @Override
    protected boolean requiresAuthSession()
    {
        // Returning false lets this screen open with no signed-in session, as it does when
        // auto-login fails offline on the splash screen.
        return false;
    }


    private ErrorView.Mode mode;
    private ErrorView content;


    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        content = new ErrorView(this);
        setContentView(content);

        // A missing extra, or a caller passing a null mode, yields null here, and the next check
        // turns that into OFFLINE.
        mode = (ErrorView.Mode) getIntent().getSerializableExtra(EXTRA_ERROR_MODE);
        if (mode == null)
        {
            mode = ErrorView.Mode.OFFLINE;
        }
        content.setTarget(this);
        content.setMode(mode);

        ViewAnimations.showWhenLaidOut(content, -1, -1);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Checked on every resume, so coming back with connectivity restored dismisses the screen;
        // other modes stay until the user leaves.
        if (mode == ErrorView.Mode.OFFLINE && NetworkUtils.isConnected())
        {
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Undoes the setTarget call made in onCreate.
        content.clearTarget();
    }

    @Override
    public void onBackPressed()
    {
        if (NetworkUtils.isConnected())
        {
            super.onBackPressed();
        }
        else
        {
            // While offline, Back finishes this activity and the ones below it in the task with
            // the same affinity, instead of returning to them.
            finishAffinity();
        }
    }

    /**
     * Overload that also sets the intent flags; the other overload keeps the default flags.
     */
    public static void startMe(Context context, final int flags, final ErrorView.Mode mode)
    {
        Intent intent = new Intent(context, ErrorActivity.class);
        intent.setFlags(flags);
        intent.putExtra(EXTRA_ERROR_MODE, mode);

        context.startActivity(intent);
    }

    public static void startMe(Context context, final ErrorView.Mode mode)
    {
        Intent intent = new Intent(context, ErrorActivity.class);
        intent.putExtra(EXTRA_ERROR_MODE, mode);

        context.startActivity(intent);
    }
}

/*
 * Hosts the program details screen. It takes the program from the launching intent, passes all
 * intent extras on as arguments to a ProgramDetailsFragment placed in the dashboard content
 * container, and sends analytics events when the screen is presented and when back is pressed.
 * startMe builds the intent that onCreate reads.
 */
package com.norlato.pt.ui.programs.details;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.program.Program;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;

public class ProgramDetailsActivity extends NorlaToActivity {

    private static final String TAG                = "ProgramDetailsActivity";
    private static final String TAG_ROOT_FRAGMENT = "TAG_ROOT_FRAGMENT";

    private              Program        program;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // "PROGRAM" is the key startMe writes and the key ProgramDetailsFragment reads from its
        // arguments, so both see the same Program.
        program = getIntent().getParcelableExtra("PROGRAM");

        final Fragment fragment = new ProgramDetailsFragment();
        // Forwarding every extra passes on the program together with any other extra, such as the
        // animation point.
        fragment.setArguments(getIntent().getExtras());

        final View content = findViewById(android.R.id.content);
        if (content != null) {
            content.setBackgroundColor(ContextCompat.getColor(this, R.color.light1));
        }

        FragmentUtils.add(getSupportFragmentManager(), TAG_ROOT_FRAGMENT, fragment, R.id.dashboard_content, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (program != null) {
            // onResume runs on first display and again each time the screen returns to the
            // foreground, so this event can be sent several times for one activity.
            new AnalyticsManager.ViewActionEvent("Program Details - Presented")
                    .put("program_id", program.getId())
                    .put("program_name", program.getName())
                    .send();
        }
    }

    @Override
    public void onBackPressed() {
        // super runs first, so the event goes out after the back action has started, using the
        // program stored in onCreate.
        super.onBackPressed();
        if (program != null) {
            new AnalyticsManager.ViewActionEvent("Program Details - Back - Tapped")
                    .put("program_id", program.getId())
                    .put("program_name", program.getName())
                    .send();
        }
    }

    public static void startMe(Context context, Program program, int animationX, int animationY) {
        // A null program is only logged; no activity is started and the caller gets no error.
        if (program == null) {
            Log.d(TAG, "Unable to start ProgramDetailsActivity: program is null");
        } else {
            Intent intent = new Intent(context, ProgramDetailsActivity.class);
            intent.putExtra("PROGRAM", program);
            // The animation point is stored as a two-element int array in the order x, y.
            intent.putExtra("EXTRA_ANIMATION_POINT", new int[]{animationX, animationY});
            context.startActivity(intent);
        }
    }
}

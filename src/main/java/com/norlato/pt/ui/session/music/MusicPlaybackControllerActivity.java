/*
 * Hosts the music layout and is opened through startMe. It can be locked to portrait, reports true
 * from willPlayMusic and sends an analytics event when back is pressed.
 */
package com.norlato.pt.ui.session.music;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;

public class MusicPlaybackControllerActivity extends NorlaToActivity {

    public static final String EXTRA_IS_FITTEST = "EXTRA_IS_FITTEST";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_music);
        // Portrait is forced only when the EXTRA_IS_FITTEST extra is present and true.
        if (getIntent().getExtras() != null && getIntent().getBooleanExtra(EXTRA_IS_FITTEST, false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected boolean willPlayMusic() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The event is sent after the default back handling has already run.
        new AnalyticsManager.ViewActionEvent("Music - Back - Tapped").send();
    }

    public static void startMe(Context context, boolean isFittest) {
        Intent intent = new Intent(context, MusicPlaybackControllerActivity.class);
        intent.putExtra(EXTRA_IS_FITTEST, isFittest);
        context.startActivity(intent);
    }

}

/*
 * Opens the report screen for the session id passed as the "SESSION_ID" extra, and finishes at
 * once if that id is missing or empty. Otherwise it builds a SessionReportFragment with any rating
 * saved earlier and adds it under a fixed tag. The fragment's rating is saved on
 * onSaveInstanceState and read back on the next onCreate. Achievement updates that reach the
 * activity are turned into a list of Achievement objects and passed to the fragment.
 */
package com.norlato.pt.ui.session.summary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.norlato.api.domain.update.AchievementUpdate;
import com.norlato.api.domain.update.Update;
import com.norlato.api.domain.user.Achievement;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;

import java.util.ArrayList;
import java.util.List;

public class SessionReportActivity extends NorlaToActivity {

    private static final String TAG_CONTENT_FRAGMENT = "CONTENT_FRAGMENT";
    private static final String SESSION_RATING_KEY = "session_rating";
    private static final String SURVEY_SHOWN_KEY = "survey_shown";

    private SessionReportFragment sessionReportFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The key must match the one startMe writes.
        final String sessionId = getIntent().getStringExtra("SESSION_ID");
        if (TextUtils.isEmpty(sessionId)) {
            finish();
        } else {

            // Stays null on a fresh start; after recreation Bundle.getInt gives the saved rating,
            // or 0 if the key was never written.
            Integer sessionRating = null;
            if (savedInstanceState != null) {
                sessionRating = savedInstanceState.getInt(SESSION_RATING_KEY);
            }

            // Clears earlier fragments except the one tagged "MENU" before adding the report
            // fragment.
            FragmentUtils.removeAllExcept(getSupportFragmentManager(), "MENU");
            sessionReportFragment = new SessionReportFragment.Builder()
                    .setSessionId(sessionId)
                    .setSessionRating(sessionRating)
                    .build();
            FragmentUtils.add(getSupportFragmentManager(), TAG_CONTENT_FRAGMENT, sessionReportFragment, R.id.dashboard_content);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (sessionReportFragment != null) {
            // The fragment is null when the activity finished early for a missing id, so nothing
            // is saved then.
            outState.putInt(SESSION_RATING_KEY, sessionReportFragment.getRating());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onAchievementsReceived(List<Update> updates) {
        if (sessionReportFragment != null && updates != null && !updates.isEmpty()) {
            final List<Achievement> achievements = new ArrayList<>();
            for (Update update : updates) {
                // Every update is cast to AchievementUpdate; any other Update type would throw
                // ClassCastException here.
                final AchievementUpdate achievementUpdate = (AchievementUpdate) update;
                if (achievementUpdate.getObject() != null) {
                    achievements.add(achievementUpdate.getObject());
                }
            }
            // Updates that carry no object are skipped, so the list passed on can be empty.
            sessionReportFragment.addAchievements(achievements);
        }
    }

    /**
     * Does nothing when the context is null or the id is empty, so onCreate's finish branch is
     * reached only from other launch paths.
     */
    public static void startMe(Context context, String sessionId) {
        if (context != null && !TextUtils.isEmpty(sessionId)) {
            final Intent intent = new Intent(context, SessionReportActivity.class);
            intent.putExtra("SESSION_ID", sessionId);
            context.startActivity(intent);
        }
    }

}

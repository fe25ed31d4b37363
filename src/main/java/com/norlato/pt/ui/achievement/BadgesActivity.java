/*
 * Hosts a list of earned badges in a fragment under a toolbar with an up button. startMe passes
 * the achievements as a parcelable list extra. onCreate reads that list, sets the layout, then
 * adds a BadgesFragment built from the list into the content container.
 */
package com.norlato.pt.ui.achievement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.norlato.api.domain.user.Achievement;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.session.summary.BadgesFragment;

import java.util.ArrayList;

/**
 * Shows Badges obtained.
 */
public class BadgesActivity extends NorlaToActivity {

    private static final String TAG_CONTENT = "TAG_CONTENT";
    public static final String EXTRA_ACHIEVEMENTS = "EXTRA_ACHIEVEMENTS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // With no extras, the fragment is built with a null list.
        ArrayList<Achievement> achievements = extras != null ? extras.<Achievement>getParcelableArrayList(EXTRA_ACHIEVEMENTS) : null;
        // The layout must be set before the toolbar and the fragment container are looked up.
        setContentView(R.layout.a_badges);
        initToolbar();
        FragmentUtils.add(getSupportFragmentManager(), TAG_CONTENT,
                new BadgesFragment.BadgesFragmentBuilder().setAchievements(achievements).build(), R.id.content );
    }

    private void initToolbar() {
        // This screen's toolbar uses its own id, badges_toolbar.
        Toolbar toolbar = findViewById(R.id.badges_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    public static void startMe(Context context, ArrayList<Achievement> achievements){
        Intent intent = new Intent(context, BadgesActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_ACHIEVEMENTS, achievements);
        context.startActivity(intent);
    }

}

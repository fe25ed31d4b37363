package com.norlato.pt.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norlato.pt.R;
import com.norlato.pt.ui.bottomnav.NorlaToBottomNavView;

/**
 * Common Activity class for the app's Activities.
 * Contains common System UI Properties and View Handling.
 */
public abstract class NorlaToActivity extends NorlaToBaseActivity implements Reloadable {

    public static final String TAG_MENU = "MENU";

    private NorlaToBottomNavView bottomNavigationView;
    private View bottomNavShadow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.a_general);

        bottomNavigationView = findViewById(R.id.home_bottom_nav);
        bottomNavShadow = findViewById(R.id.bottom_shadow);

        if (getPath() != null && bottomNavigationView != null) {
            bottomNavigationView.setCurrentPath(getPath().getPath());
        }

        enableBottomNav(false);
    }

    @Override
    public void setContentView(int layoutResId) {
        LayoutInflater factory = LayoutInflater.from(this);
        factory.inflate(layoutResId, (ViewGroup) findViewById(R.id.dashboard_content));
    }


    @Override
    public void onBackPressed() {
        try {

            super.onBackPressed();

        } catch (IllegalStateException exception) {
            // a fragment manager exception came up
            supportFinishAfterTransition();
        }
    }

    /**
     * Set visibility of bottom nav
     * @param enable whether the bottom nav is shown
     */
    protected void enableBottomNav(final boolean enable) {
        if (bottomNavigationView != null) {
            bottomNavigationView.setVisibility(enable ? View.VISIBLE : View.GONE);

            bottomNavShadow.setVisibility(enable ? View.VISIBLE : View.GONE);

            final int bottomPadding = enable ? getResources().getDimensionPixelSize(R.dimen.bottom_nav_height) : 0;
            final FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) findViewById(R.id.dashboard_content).getLayoutParams();
            p.setMargins(0, 0, 0, bottomPadding);
            findViewById(R.id.dashboard_content).setLayoutParams(p);
        }
    }

    public NorlaToBottomNavView getBottomNavigationView() {
        return bottomNavigationView;
    }

    /**
     * Get the parent path for transition completion or the intent data if there isn't a parent path
     *
     * @return The path that launched this Activity or the Activity's path
     */
    private Uri getPath() {
        final Uri intentData = getIntent().getData();
        return intentData == null
                ? getIntent().getParcelableExtra(EXTRA_PARENT_PATH)
                : intentData;
    }
}

/*
 * Displays one earned achievement's badge on a full screen and lets the user share it. Callers
 * launch it through startMe, which packs the achievement and a screen point into the intent.
 * onCreate reads those extras in injectExtras before initViews uses them, so that order matters.
 * The point, when present, is the origin of the container's animation. The share menu item first
 * shortens the achievement's web URL in a background task, showing a progress dialog while it
 * runs, and then hands the short URL to the share helper.
 */
package com.norlato.pt.ui.achievement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.norlato.api.domain.user.Achievement;
import com.norlato.core.network.NetworkUtils;
import com.norlato.core.ui.ProgressDialogFragment;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.misc.ShortUrlTask;
import com.norlato.utils.ShareUtils;

/**
 * Shows Badge details.
 * Use {@link #startMe(Context, Achievement, int, int)} to start.
 */
public class BadgeActivity extends NorlaToActivity {
    /**
     * Key for the Parcelable Achievement. The animation point uses a separate literal key, which
     * startMe and injectExtras must spell the same way.
     */
    public static final String EXTRA_ACHIEVEMENT = "EXTRA_ACHIEVEMENT";

    /**
     * Null when the intent carried no extras or no achievement; initViews and the share action
     * both check for that.
     */
    private Achievement achievement;
    /**
     * Screen coordinates {x, y} of the tap that opened this screen, as written by startMe; may be
     * null.
     */
    private int[] animationPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_badge);
        // Extras must be read before initViews, which returns early while achievement is still
        // null.
        injectExtras();
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.a_badge, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The share item is reported as handled even when nothing is shared because the
        // achievement is missing.
        boolean result = true;
        switch(item.getItemId()) {
            case R.id.menu_share:
                if (achievement != null) {
                    // When offline, the short-URL request is skipped and a toast is shown instead.
                    if (NetworkUtils.isConnected()) {
                        // The task manager runs the shortening off the UI thread and reports back
                        // through the listener callbacks below.
                        getTaskManager().execute(new ShortUrlTask(achievement.getWebUrl()), new TaskListener<String>() {

                            @Override
                            protected void onStart() {
                                ProgressDialogFragment.showProgress(BadgeActivity.this);
                            }

                            @Override
                            protected void onFailure(Exception ex) {
                                // Progress is hidden on both outcomes, so the dialog does not stay
                                // up after the task finishes.
                                ProgressDialogFragment.hideProgress(BadgeActivity.this);
                                Toast.makeText(BadgeActivity.this, ErrorMessages.getErrorMessage(BadgeActivity.this, ex), Toast.LENGTH_LONG).show();
                            }

                            @Override
                            protected void onSuccess(String shortUrl) {
                                ProgressDialogFragment.hideProgress(BadgeActivity.this);
                                // The shortened URL, not achievement.getWebUrl() itself, goes into
                                // the shared message.
                                ShareUtils.shareAchievement(BadgeActivity.this, achievement, shortUrl);
                            }
                        });
                    } else {
                        Toast.makeText(this, getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
                    }
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void initViews() {
        // Without an achievement and its badge, the screen keeps its unbound layout. The toolbar
        // setup below is skipped as well, so no up button or title is set.
        if (achievement == null || achievement.getAchievement() == null) {
            return;
        }
        BadgeView badgeView = ((BadgeView) findViewById(R.id.badge_view));
        badgeView.setBadge(achievement.getAchievement());
        // startMe supplies two values, and the length check keeps a shorter array from being
        // indexed. For example, a tap at (540, 1200) passes 540 and 1200 to showWhenLaidOut for
        // the container.
        if (animationPoint != null && animationPoint.length > 1) {
            ViewAnimations.showWhenLaidOut(findViewById(R.id.badge_container), animationPoint[0], animationPoint[1]);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(achievement.getAchievement().getName());
        }
    }

    private void injectExtras() {
        // getExtras returns null when the intent has no extras at all, which leaves both fields
        // null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            achievement = extras.getParcelable(EXTRA_ACHIEVEMENT);
            animationPoint = extras.getIntArray("EXTRA_ANIMATION_POINT");
        }
    }

    /**
     * x and y are raw screen coordinates, as produced by the badge grid's touch handler.
     */
    public static void startMe(Context context, Achievement a, int x, int y) {
        Intent intent = new Intent(context, BadgeActivity.class);
        intent.putExtra(EXTRA_ACHIEVEMENT, a);
        intent.putExtra("EXTRA_ANIMATION_POINT", new int[]{x, y});
        context.startActivity(intent);
    }
}

/*
 * Checks the dashboard's blog card end to end. The test turns the blog flag on in the backend
 * config, forces a config refresh, and opens home. blogCardShown polls the dashboard; on each poll
 * blogCard scrolls the list one step until the card's read-more button sits fully inside it. The
 * card is then expanded with a tap, and read more must open WebViewActivity on the post's URL.
 */
package com.norlato.pt.ui.home.dashboard;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.norlato.pt.AppHost;
import com.norlato.pt.R;
import com.norlato.pt.ui.WebViewActivity;
import com.norlato.pt.ui.home.HomeActivity;
import com.norlato.pt.ui.home.HomeTestBase;
import com.norlato.state.AppConfigManager;
import com.norlato.state.AppStatePrefs;
import com.norlato.state.UserSavedState;
import com.norlato.utils.ui.ExpandCollapseButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BlogCardTest extends HomeTestBase {

    /** With the blog on, the dashboard shows the newest post; expanding it and reading more opens it in the web view. */
    @Test
    public void blogCardOpensThePostInTheWebView() {
        signInDemo();
        AppConfigManager configs = AppConfigManager.getInstance();
        // The first config must be loaded before the backend value is changed and a refresh is
        // forced.
        assertTrue("config loaded", host.waitFor(20000, () -> configs.getConfig() != null));
        host.backend.store().setAppConfig("blog_enabled", true);
        // Resets the last config update time so the changed flag is fetched; the wait after it is
        // what confirms that blog_enabled arrived.
        AppStatePrefs.setLastConfigUpdate(0);
        assertTrue("blog on", host.waitFor(20000, () -> configs.getConfig() != null && configs.getConfig().isBlogEnabled()));

        // The user has seen the action button's tip, whose overlay would take the first tap.
        UserSavedState.setIntroShown("fab_button");
        open("/home");
        BlogCardView card = blogCardShown();
        assertNotNull(text(card, "Why short workouts work"));
        // While collapsed, the card shows the title but not the excerpt; the tap on expand must
        // reveal the excerpt.
        assertNull(text(card, "Ten focused minutes beat an hour you skip."));
        ExpandCollapseButton expand = card.findViewById(R.id.blog_card_expand);
        tap(expand);
        // The button's drawable turning into an AnimationDrawable is the visible sign that the tap
        // was handled.
        assertTrue("expand animation", expand.getDrawable() instanceof AnimationDrawable);
        assertNotNull(text(card, "Ten focused minutes beat an hour you skip."));
        // The card is looked up again through blogCardShown, which rescrolls until read more is
        // fully inside the list before it is tapped.
        tap(blogCardShown().findViewById(R.id.blog_card_read_more));
        Activity web = host.runUntil(20000, activity -> activity instanceof WebViewActivity);
        assertTrue(AppHost.describe(web), web instanceof WebViewActivity);
        // the page loads once the screen's reveal ends
        WebView page = find(web, WebView.class, view -> true);
        assertNotNull(AppHost.describe(web), page);
        // The URL must equal the post's full link, so a redirect or an added query string fails
        // the test.
        assertTrue(page.getUrl(), host.waitFor(10000,
                () -> "https://www.workout-app.example/blog/short-workouts".equals(page.getUrl())));
    }

    /** Runs the dashboard until the blog card's buttons show in the list, and returns the card. */
    private BlogCardView blogCardShown() {
        // blogCard both tests and scrolls, so each poll moves the list closer to the card; 30 s
        // leaves room for many steps.
        Activity home = host.runUntil(30000, activity -> activity instanceof HomeActivity && blogCard(activity) != null);
        BlogCardView card = blogCard(home);
        assertNotNull(AppHost.describe(home), card);
        return card;
    }

    /** The blog card once the list shows its buttons, scrolling the dashboard down to it. */
    private static BlogCardView blogCard(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.dashboard_list);
        if (list == null || !(list.getAdapter() instanceof DashboardCardAdapter)
                || !((DashboardCardAdapter) list.getAdapter()).contains(DashboardCardAdapter.DashboardCard.BLOG_CARD)) {
            return null;
        }
        // Null until the card is laid out as a visible view in the window, for example while it is
        // still below the list's visible rows.
        BlogCardView card = find(activity, BlogCardView.class, view -> true);
        View more = card == null ? null : card.findViewById(R.id.blog_card_read_more);
        int[] at = new int[2];
        list.getLocationInWindow(at);
        // The button counts as fully inside when its top is at or below the list's top and its
        // bottom is at or above the list's bottom, all in window coordinates.
        if (more != null && bottom(more) - more.getHeight() >= at[1] && bottom(more) <= bottom(list)) {
            return card;
        }
        // Scrolls by the button's overshoot past the list's bottom, or by a third of the list's
        // height if there is no button yet. Button bottom 1400 with list bottom 1200 scrolls 200
        // down; a button above the list gives a negative amount and scrolls up.
        list.scrollBy(0, more != null ? bottom(more) - bottom(list) : list.getHeight() / 3);
        return null;
    }

    /**
     * The bottom edge in window coordinates: the top y plus the height.
     */
    private static int bottom(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1] + view.getHeight();
    }
}

/*
 * Checks that the support page's WebView hands app links to the app's navigator. The test opens
 * settings through a deep link, taps the support button and waits for WebViewActivity. It then
 * finds the WebView and asks its client directly to load an app URL. The client must claim the
 * URL, and HomeActivity must then open with the password settings path.
 */
package com.norlato.pt.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norlato.pt.AppHost;
import com.norlato.pt.R;
import com.norlato.pt.SignedInTestBase;
import com.norlato.pt.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest extends SignedInTestBase {

    @Test
    public void supportPageOpensAnAppPathThroughTheNavigator() {
        open("/settings");
        // Waits up to 10 s for an activity that shows the support button. The assertion after it
        // prints the screen if none appeared.
        Activity settings = host.runUntil(10000, a -> a.findViewById(R.id.settings_support_button) != null);
        assertNotNull(AppHost.describe(settings), settings.findViewById(R.id.settings_support_button));
        settings.findViewById(R.id.settings_support_button).performClick();
        Activity web = host.runUntil(10000, a -> a instanceof WebViewActivity);
        assertTrue(AppHost.describe(web), web instanceof WebViewActivity);

        WebView webView = find(web.getWindow().getDecorView());
        assertNotNull(webView);
        // Calls the client directly rather than loading a page. True means the app took the URL
        // instead of letting the WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "norlato://app/settings/password"));
        // Success is a HomeActivity whose intent data carries the path from the link.
        Activity top = host.runUntil(10000, a -> a instanceof HomeActivity && a.getIntent().getData() != null
                && "/settings/password".equals(a.getIntent().getData().getPath()));
        assertEquals("/settings/password", top.getIntent().getData().getPath());
    }

    /**
     * Depth-first search that returns the first WebView found, or null if the tree has none.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

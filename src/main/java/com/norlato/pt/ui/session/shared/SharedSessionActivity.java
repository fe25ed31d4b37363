/*
 * Opens a shared session from a deep-link URI. The session id is read from the URI path and a
 * token from its query. When both are non-empty, a fragment built with them is added to the
 * dashboard content container; otherwise an error is logged and the home path is opened in a new,
 * cleared task. Back presses, and home taps when this activity is the task root, send an analytics
 * event.
 */
package com.norlato.pt.ui.session.shared;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.core.logging.Logger;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SharedSessionActivity extends NorlaToActivity {
    private static final String TAG = "SharedSessionActivity";
    /**
     * The lazy group stops at the first "/", "?" or end of input, so "/api/sessions/abc123/view"
     * gives "abc123".
     */
    private static final Pattern SESSION_PATTERN = Pattern.compile("sessions/(.*?)(/|$|\\?)");

    private String sessionId;
    private String token;

    /**
     * The URI travels as the intent data, which onCreate parses for the session id and token.
     */
    public static void startMe(Context context, Uri uri) {
        Intent intent = new Intent(context, SharedSessionActivity.class);
        intent.setData(uri);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View contentView = findViewById(android.R.id.content);
        contentView.setBackgroundColor(ContextCompat.getColor(this, R.color.light1));

        Uri sharedUri = getIntent().getData();
        if (sharedUri != null) {
            String path = sharedUri.getPath();
            String query = sharedUri.getQuery();
            if (path != null && path.contains("sessions/")) {
                Matcher matcher = SESSION_PATTERN.matcher(path);
                if (matcher.find() && matcher.groupCount() > 0) {
                    // A path ending in "sessions/" yields an empty id, which the emptiness check
                    // below rejects.
                    sessionId = matcher.group(1);
                }
            }

            if (query != null && query.contains("token=")) {
                // Takes the value of the first parameter named "token" only:
                // "token=xyz&ref=a" gives "xyz".
                for (String param : query.split("&")) {
                    if (param.startsWith("token=")) {
                        token = param.substring("token=".length());
                        break;
                    }
                }
            }
        }

        // A null URI, a missing id or a missing token all lead here, since both fields start null.
        if (TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(token)) {
            Logger.error(TAG, "Unable to show Shared Session: invalid uri %s", getIntent().getData());
            // The flags start home in a new task and clear the existing one, so back does not
            // return to this failed screen.
            AppPathNavigator.openPathWithFlags(this, AppPaths.getHome(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            SharedSessionFragment.SharedSessionFragmentBuilder builder = new SharedSessionFragment.SharedSessionFragmentBuilder();
            builder.setSessionId(sessionId);
            builder.setToken(token);

            FragmentUtils.add(getSupportFragmentManager(), "CONTENT_FRAGMENT", builder.build(), R.id.dashboard_content);
        }
    }

    @Override
    public void onBackPressed() {
        new AnalyticsManager.ViewActionEvent("Shared Session - Back - Tapped").send();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The event is sent only when no other activity of this task sits below this one;
                // the superclass then handles the tap either way.
                if (isTaskRoot()) {
                    new AnalyticsManager.ViewActionEvent("Shared Session - Back - Tapped").send();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}

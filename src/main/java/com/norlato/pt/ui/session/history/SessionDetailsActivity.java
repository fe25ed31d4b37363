/*
 * Shows the details of one session. The static starters put a session id, and optionally the press
 * point as a two-int array, into the launching intent. onCreate reads them back and builds a
 * SessionDetailsFragment, added under the tag CONTENT_FRAGMENT. When the intent has no usable
 * session id, the activity opens the home path in a new, cleared task instead of showing an empty
 * details screen.
 */
package com.norlato.pt.ui.session.history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;

public class SessionDetailsActivity extends NorlaToActivity {

  public static final String EXTRA_USER_ID = "EXTRA_USER_ID";

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getIntent().getExtras();
    String sessionId = null;
    SessionDetailsFragment.Builder fragmentBuilder = new SessionDetailsFragment.Builder();

    if (args != null) {
      if (args.containsKey("SESSION_ID")) {
        sessionId = args.getString("SESSION_ID");
      }
      // The animation point is optional, so the builder only receives it when the array is present
      // in the extras.
      if (args.getIntArray("EXTRA_ANIMATION_POINT") != null) {
        fragmentBuilder.setAnimationPoint(args.getIntArray("EXTRA_ANIMATION_POINT"));
      }
    }

    // TextUtils.isEmpty is true for both null and "", so a missing extra and an empty id both lead
    // to home.
    if (TextUtils.isEmpty(sessionId)) {
      AppPathNavigator.openPathWithFlags(this, AppPaths.getHome(), Intent.FLAG_ACTIVITY_NEW_TASK |
              Intent.FLAG_ACTIVITY_CLEAR_TASK);
    } else {
      fragmentBuilder.setSessionId(sessionId);
      findViewById(android.R.id.content).setBackgroundColor(ContextCompat.getColor(this, R.color.light1));
      FragmentUtils.add(getSupportFragmentManager(), "CONTENT_FRAGMENT",
              fragmentBuilder.build(), R.id.dashboard_content);
    }
  }

  public static void startMe(Context context, String sessionId) {
    // A null context or an empty id returns without starting anything. These are the same ids that
    // onCreate would send to home.
    if (context == null || TextUtils.isEmpty(sessionId)) {
      return;
    }
    Intent intent = new Intent(context, SessionDetailsActivity.class);
    intent.putExtra("SESSION_ID", sessionId);
    context.startActivity(intent);
  }

  /**
   * The two coordinates travel as the array {pressX, pressY} under EXTRA_ANIMATION_POINT, which
   * onCreate hands to the fragment builder.
   */
  public static void startMe(Context context, String sessionId, int pressX, int pressY) {
    if (context == null || TextUtils.isEmpty(sessionId)) {
      return;
    }
    Intent intent = new Intent(context, SessionDetailsActivity.class);
    intent.putExtra("SESSION_ID", sessionId);
    intent.putExtra("EXTRA_ANIMATION_POINT", new int[] { pressX, pressY });
    context.startActivity(intent);
  }
}

// Stand-in for the Facebook app's login activity (com.facebook.katana.ProxyAuth), which the Facebook SDK starts for a
// login through the Facebook app. It asks the user to go on as the Facebook account the app is signed in with (signIn,
// by the host) and, on "Continue", answers the SDK's request as Facebook does for a user who agrees: the account's
// access token and its expiry, the scopes asked for as granted, the request's e2e, and a signed request whose payload
// carries the user id (not signed: the stand-in has no app secret, and the SDK reads only the payload). Back answers
// nothing, which the SDK takes as the user's cancel.
package com.facebook.katana;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class ProxyAuth extends Activity {

    /** Facebook's user access tokens from a login last about 60 days. */
    private static final long EXPIRES_IN_SECONDS = 60L * 24 * 3600;

    private static String userId;
    private static String firstName;
    private static String accessToken;

    /** The Facebook account the Facebook app is signed in with. */
    public static void signIn(String id, String first, String token) {
        userId = id;
        firstName = first;
        accessToken = token;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_Material_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Log in with Facebook");
        Button agree = new Button(this);
        agree.setId(android.R.id.button1);
        agree.setText("Continue as " + firstName);
        agree.setOnClickListener(v -> agree());
        screen.addView(title);
        screen.addView(agree);
        setContentView(screen);
    }

    private void agree() {
        String payload;
        try {
            payload = new JSONObject().put("user_id", userId).put("issued_at", System.currentTimeMillis() / 1000).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Intent request = getIntent();
        setResult(RESULT_OK, new Intent()
                .putExtra("access_token", accessToken)
                .putExtra("expires_in", String.valueOf(EXPIRES_IN_SECONDS))
                .putExtra("granted_scopes", request.getStringExtra("scope"))
                .putExtra("denied_scopes", "")
                .putExtra("e2e", request.getStringExtra("e2e"))
                .putExtra("signed_request", "." + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
        finish();
    }
}

/*
 * Robolectric tests of the profile settings screen, run as the signed-in demo user. Each test
 * opens the screen by its app path, makes a change (a typed name, a cropped photo handed to the
 * photo fragment, or an invalid email) and then polls the demo account's stored profile through
 * backendValue. A change must show up there, while a refused one must leave it as it was.
 */
package com.norlato.pt.ui.settings.profile;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.norlato.pt.AppHost;
import com.norlato.pt.R;
import com.norlato.pt.SignedInTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest extends SignedInTestBase {

    private static final String DEMO = "demo@workout-app.example";

    private Activity openProfile() {
        open("/settings/profile");
        // Waits up to 10 s for any activity that has the name field, because the path may go
        // through other activities first; AppHost.describe(top) turns a failed wait into a
        // readable message.
        Activity top = host.runUntil(10000, a -> a.findViewById(R.id.settings_profile_name) != null);
        assertNotNull(AppHost.describe(top), top.findViewById(R.id.settings_profile_name));
        return top;
    }

    private String backendValue(String key) {
        // Returns null both when the key is missing and when it holds JSON null, so polls need
        // only one null check; the account is read again on each call, so every poll sees the
        // latest stored value.
        return account(DEMO).profile.has(key) && !account(DEMO).profile.get(key).isJsonNull()
                ? account(DEMO).profile.get(key).getAsString() : null;
    }

    @Test
    public void editedNameReachesTheBackend() {
        EditText name = openProfile().findViewById(R.id.settings_profile_name);
        // The text is set between gaining and losing focus, as typing would be; the wait expects
        // "Renamed Runner", so the leading and trailing spaces must not reach the backend.
        name.requestFocus();
        name.setText("  Renamed Runner ");
        name.clearFocus();
        assertTrue(host.waitFor(10000, () -> "Renamed Runner".equals(backendValue("name"))));
    }

    @Test
    public void croppedPhotoIsUploadedAsTheProfilePicture() throws Exception {
        Activity top = openProfile();
        // The photo fragment may be nested inside another fragment, so findPhoto searches child
        // managers as well as the activity's own.
        EncircledProfilePhotoFragment photo = findPhoto(((android.support.v4.app.FragmentActivity) top).getSupportFragmentManager());
        assertNotNull(photo);
        java.io.File file = new java.io.File(top.getCacheDir(), "cropped.jpg");
        // An 8×8 bitmap written as a JPEG to the cache dir gives the upload a real image file.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Captured first so the wait below needs a new URL, not just any non-null one already
        // stored.
        String before = backendValue("profile_pic_url");
        // What the crop screen returns (request code 548, the cropped picture's uri).
        photo.onActivityResult(548, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        assertTrue(host.waitFor(15000, () -> backendValue("profile_pic_url") != null
                && !backendValue("profile_pic_url").equals(before)));
        // Besides having changed, the stored URL must contain "/a/up".
        assertTrue(backendValue("profile_pic_url").contains("/a/up"));
        // The app's own user object must end up with the same URL, so local state and backend
        // agree.
        assertTrue(host.waitFor(5000, () -> com.norlato.state.ApplicationState.getInstance().getUser()
                .getImageUrl().equals(backendValue("profile_pic_url"))));
    }

    /**
     * Depth-first over the fragment tree: returns the first EncircledProfilePhotoFragment found,
     * or null when no branch holds one.
     */
    private static EncircledProfilePhotoFragment findPhoto(android.support.v4.app.FragmentManager manager) {
        for (android.support.v4.app.Fragment fragment : manager.getFragments()) {
            if (fragment instanceof EncircledProfilePhotoFragment) {
                return (EncircledProfilePhotoFragment) fragment;
            }
            EncircledProfilePhotoFragment found = findPhoto(fragment.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void badEmailIsRefused() {
        Activity top = openProfile();
        EditText email = top.findViewById(R.id.settings_profile_email);
        email.requestFocus();
        email.setText("not-an-email");
        email.clearFocus();
        // A fixed 1.5 s run, not a wait, because success here is the absence of a backend write;
        // afterwards the layout must show an error and the stored email must still be DEMO.
        host.runFor(1500);
        TextInputLayout layout = top.findViewById(R.id.email_input_layout);
        assertNotNull(layout.getError());
        assertEquals(DEMO, backendValue("email"));
    }
}

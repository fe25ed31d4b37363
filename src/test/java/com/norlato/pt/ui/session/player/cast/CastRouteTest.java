/*
 * Drives the session preview's cast button under Robolectric. The test marks the device as fully
 * supported and opens a template's freestyle preview. It then closes the first-time prompt and
 * reads the preview fragment's media-route provider by reflection. It clicks the route button,
 * picks the single route offered in the chooser dialog, and waits for CastService to report a
 * showing presentation. It ends by selecting the router's default route again.
 */
package com.norlato.pt.ui.session.player.cast;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.media.MediaRouter;
import android.widget.ListView;

import com.norlato.pt.AppHost;
import com.norlato.pt.ui.utils.DeviceSupportLevel;
import com.norlato.state.AppStatePrefs;
import com.norlato.pt.ui.session.preview.FreestyleSessionPreviewFragment;
import com.norlato.pt.ui.session.preview.PreviewTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The cast button of the session preview, on the media-router stand-in's TV. */
@RunWith(RobolectricTestRunner.class)
public class CastRouteTest extends PreviewTestBase {

    /**
     * Tag under which the media-route chooser dialog fragment sits in the activity's support
     * fragment manager; chooser() looks it up by this tag.
     */
    private static final String CHOOSER = "android.support.v7.mediarouter:MediaRouteChooserDialogFragment";

    /**
     * getDeclaredField sees only fields declared by that exact class, so the loop climbs
     * superclasses on NoSuchFieldException until one declares mediaRouteProvider. Once found, it
     * waits up to 5 s for the field to be set and returns its value. The wait's result is not
     * checked, so a field still null at the timeout is returned as null. If no class in the chain
     * has the field, the loop ends at null and the method throws.
     */
    private MediaRouterActionProvider buttonOf(Activity preview) {
        Object fragment = previewOf(preview);
        Class<?> type = fragment.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField("mediaRouteProvider");
                field.setAccessible(true);
                waitFor(5000, () -> get(field, fragment) != null);
                return (MediaRouterActionProvider) get(field, fragment);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
        throw new AssertionError("no cast button");
    }

    /**
     * Turns the checked IllegalAccessException into an AssertionError so the read can be used
     * inside the BooleanSupplier lambda in buttonOf.
     */
    private static Object get(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void castButtonOffersTheTvAndCastingStarts() throws Exception {
        // what the splash's device check stores on a device that plays HD video
        AppStatePrefs.setDeviceSupportLevel(DeviceSupportLevel.FULL);
        // The prompt opens over the preview, so closeFirstTimePrompt must run before the button is
        // read and clicked.
        Activity preview = openPreview("/templates/t-quick-strength", FreestyleSessionPreviewFragment.class);
        closeFirstTimePrompt();
        MediaRouterActionProvider button = buttonOf(preview);
        // the phone has Google Play services: no warning that Chromecast won't run without them
        assertNull(previewOf(preview).getChildFragmentManager().findFragmentByTag("TAG_CHROMECAST_ERROR"));
        // Clicking is only attempted once the provider is visible and its route button exists and
        // is attached to a window.
        assertTrue("cast button shows", waitFor(5000, () -> button.isVisible() && button.getMediaRouteButton() != null
                && button.getMediaRouteButton().isAttachedToWindow()));

        button.getMediaRouteButton().performClick();
        assertTrue("chooser", waitFor(5000, () -> chooser(preview) != null && chooser(preview).getDialog() != null));
        // The route list is found by searching the chooser dialog's decor view for a ListView.
        ListView routes = AppHost.findView(chooser(preview).getDialog().getWindow().getDecorView(), ListView.class);
        // Exactly one route must be listed, and its adapter item at position 0 is compared
        // directly with the route's display name.
        assertEquals(1, routes.getAdapter().getCount());
        assertEquals("Living Room TV", routes.getAdapter().getItem(0));
        // performItemClick with a null view and position 0 selects the first and only route, which
        // is what starts casting.
        routes.performItemClick(null, 0, 0);

        // Presentation start gets a longer 10 s window than the other waits.
        assertTrue("presentation shows", waitFor(10000, () -> CastService.getInstance() != null
                && CastService.getInstance().isPresentationShowing()));
        // casting ends: the process-wide router outlives the test
        MediaRouter router = MediaRouter.getInstance(RuntimeEnvironment.getApplication());
        router.selectRoute(router.getDefaultRoute());
    }

    private static DialogFragment chooser(Activity activity) {
        return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(CHOOSER);
    }
}

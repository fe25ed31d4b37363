package com.norlato.pt.ui.session.player.cast;

import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.view.Display;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.norlato.pt.R;
import com.norlato.pt.ui.utils.DeviceSupportLevel;
import com.norlato.state.AppStatePrefs;
import com.norlato.pt.ui.session.preview.FreestyleSessionPreviewFragment;
import com.norlato.pt.ui.session.preview.PreviewTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

import java.lang.reflect.Field;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The cast button of the session preview, on the media-router stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CastRouteTest extends PreviewTestBase {

    private MediaRouterActionProvider openPreviewButton() throws Exception {
        // what the splash's device check stores on a device that plays HD video
        AppStatePrefs.setDeviceSupportLevel(DeviceSupportLevel.FULL);
        Activity preview = openPreview("/templates/t-quick-strength", FreestyleSessionPreviewFragment.class);
        closeFirstTimePrompt();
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

    private static Object get(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** The phone has Google Play services, so the preview does not warn that Chromecast won't run without them. */
    @Test
    public void thePreviewFindsPlayServices() throws Exception {
        openPreviewButton();
        assertNull(previewOf(host.top()).getChildFragmentManager().findFragmentByTag("TAG_CHROMECAST_ERROR"));
    }

    @Test
    public void withoutCastDevicesTheButtonOffersNone() throws Exception {
        MediaRouterActionProvider button = openPreviewButton();
        assertNotNull(button);
        assertFalse(button.isVisible());
        assertFalse(MediaRouter.getInstance(RuntimeEnvironment.getApplication())
                .isRouteAvailable(button.getRouteSelector(), MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE));
    }

    @Test
    public void selectingAnAddedCastRouteStartsTheServiceAndItsPresentation() throws Exception {
        MediaRouterActionProvider button = openPreviewButton();
        int displayId = ShadowDisplayManager.addDisplay("w640dp-h360dp");
        Display tv = ((DisplayManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.DISPLAY_SERVICE)).getDisplay(displayId);
        Bundle extras = new Bundle();
        new CastDevice("tv-1", "Living Room TV").putInBundle(extras);
        String category = CastMediaControlIntent.categoryForCast(RuntimeEnvironment.getApplication().getString(R.string.cast_app_id));
        MediaRouter router = MediaRouter.getInstance(RuntimeEnvironment.getApplication());
        MediaRouter.RouteInfo route = new MediaRouter.RouteInfo("tv-1", "Living Room TV", extras, tv, category);
        router.addRoute(route);
        assertTrue(button.isVisible());

        router.selectRoute(route);
        assertTrue("presentation shows", waitFor(10000, () -> CastService.getInstance() != null
                && CastService.getInstance().isPresentationShowing()));
        router.selectRoute(router.getDefaultRoute());
    }
}

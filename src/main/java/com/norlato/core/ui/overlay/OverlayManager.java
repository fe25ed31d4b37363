/*
 * Tells whether an activity shows an overlay by scanning the direct children of its window's decor
 * view for an Overlay not yet dismissed.
 */
package com.norlato.core.ui.overlay;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Looks up the overlays shown in an activity.
 */
public final class OverlayManager
{
    private OverlayManager()
    {
    }

    /**
     * @return true when an overlay that has not been dismissed is attached to the activity's
     * window.
     */
    public static boolean isShowing(Activity activity)
    {
        if (activity == null || activity.getWindow() == null)
        {
            return false;
        }
        // peekDecorView gives null instead of creating the decor, so asking never builds a
        // window's view hierarchy.
        View decor = activity.getWindow().peekDecorView();
        if (!(decor instanceof ViewGroup))
        {
            return false;
        }
        ViewGroup group = (ViewGroup) decor;
        for (int i = 0; i < group.getChildCount(); i++)
        {
            View child = group.getChildAt(i);
            // Only direct children are checked, which is where Overlay.show adds them; an overlay
            // fading out after dismiss does not count.
            if (child instanceof Overlay && ((Overlay) child).isShowing())
            {
                return true;
            }
        }
        return false;
    }
}

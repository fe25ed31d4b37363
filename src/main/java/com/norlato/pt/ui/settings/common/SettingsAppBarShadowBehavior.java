/*
 * Shows a shadow view under the settings app bar once the NestedScrollView it depends on has
 * scrolled at least half the profile image size. The setup happens in layoutDependsOn. It finds
 * the app bar by id, stores the child as the shadow and registers itself as the scroll listener,
 * which removal of the dependency unregisters. Each scroll moves the shadow to the app bar's
 * bottom edge and toggles it between visible and invisible.
 */
package com.norlato.pt.ui.settings.common;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;

import com.norlato.pt.R;

public final class SettingsAppBarShadowBehavior extends CoordinatorLayout.Behavior<View> implements NestedScrollView.OnScrollChangeListener {
    private final int appBarSize;

    private View appBarLayout;
    private View shadowView;

    public SettingsAppBarShadowBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The scroll threshold; for example, a profile image of 96 px gives 48.
        appBarSize = context.getResources().getDimensionPixelSize(R.dimen.setting_profile_image_size) / 2;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        if (appBarLayout == null) {
            appBarLayout = parent.findViewById(R.id.settings_app_bar);
        }
        if (dependency instanceof NestedScrollView) {
            // layoutDependsOn can be called repeatedly, and setting the listener again replaces
            // the previous one, so only one stays registered.
            shadowView = child;
            ((NestedScrollView) dependency).setOnScrollChangeListener(this);
            return true;
        }
        return false;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        ((NestedScrollView) dependency).setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) null);
    }

    @Override
    public void onScrollChange(NestedScrollView scroll, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (shadowView != null) {
            if (appBarLayout != null) {
                // Recomputed on every scroll so the shadow follows the app bar wherever it
                // currently sits.
                shadowView.setTranslationY(appBarLayout.getY() + appBarLayout.getHeight());
            }
            if (Math.abs(scrollY) >= appBarSize) {
                shadowView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE, unlike GONE, keeps the shadow's space in the layout.
                shadowView.setVisibility(View.INVISIBLE);
            }
        }
    }
}

/*
 * Shows a shadow view once a NestedScrollView has scrolled at least half the settings profile
 * image size, and keeps the shadow just under the settings app bar. layoutDependsOn also does the
 * setup. When it matches the scroll view, it records the child and registers this object as the
 * scroll listener. That listener is cleared when the dependency is removed.
 */
package com.norlato.pt.ui.utils.behavior;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;

import com.norlato.pt.R;

public final class SettingsAppBarShadowBehavior extends NorlaToBehavior<View> implements NestedScrollView.OnScrollChangeListener
{

    private final int appBarSize;
    private View shadowView;
    private View appBarLayout;

    public SettingsAppBarShadowBehavior(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The threshold in pixels is half the profile image dimension, so a 96 px image gives 48.
        appBarSize = context.getResources().getDimensionPixelSize(R.dimen.setting_profile_image_size) / 2;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency)
    {
        if (appBarLayout == null)
        {
            appBarLayout = parent.findViewById(R.id.settings_app_bar);
        }

        if (dependency instanceof NestedScrollView)
        {
            shadowView = child;
            ((NestedScrollView) dependency).setOnScrollChangeListener(this);
            return true;
        }

        return false;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency)
    {
        ((NestedScrollView) dependency).setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) null);
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
    {
        if (shadowView != null)
        {
            if (appBarLayout != null)
            {
                // This sets translation, not y, so the app bar's bottom is added to the shadow's
                // own layout top.
                shadowView.setTranslationY(appBarLayout.getY() + appBarLayout.getHeight());
            }
            if (Math.abs(scrollY) >= appBarSize)
            {
                shadowView.setVisibility(View.VISIBLE);
            }
            else
            {
                shadowView.setVisibility(View.INVISIBLE);
            }
        }
    }
}

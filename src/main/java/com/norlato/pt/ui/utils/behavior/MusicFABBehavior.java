package com.norlato.pt.ui.utils.behavior;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

public class MusicFABBehavior extends NorlaToBehavior<View>
{

    public MusicFABBehavior(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency)
    {
        // Depend on top of a Snackbar layout object
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency)
    {
        // Uses translation, so this offset stacks on the child's laid-out position.
        float translationY = dependency.getTranslationY();

        // Put the FAB on top of the Snackbar
        child.setTranslationY(translationY - dependency.getHeight());
        // Returns false even though the translation changed.
        return false;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency)
    {
        // Drop the FAB back down once the Snackbar is gone
        child.setTranslationY(0f);
    }
}

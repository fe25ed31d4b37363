/*
 * Moves a view in step with a ViewPager and fades it out as it rises. The first ViewPager position
 * seen is kept as its resting point. The child starts at a fixed offset below the status bar and
 * moves up by however far the ViewPager has since moved up.
 */
package com.norlato.pt.ui.utils.behavior;

import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.norlato.core.ui.WindowUtils;
import com.norlato.pt.R;

public final class ProfileUserStatsBehavior extends NorlaToBehavior<View>
{

    private static final float MIN_SCALE = 0.75f;

    private float maxY = -1;
    private float dependencyMaxY = -1;

    private final float photoFragmentBottom;

    public ProfileUserStatsBehavior(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        Resources res = context.getResources();
        // The child's resting y is the status bar height plus the spacing_8 and photo container
        // dimensions.
        photoFragmentBottom = WindowUtils.getStatusBarHeight()
            + res.getDimension(R.dimen.spacing_8)
            + res.getDimension(R.dimen.profile_encircled_photo_container_size);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency)
    {
        // Depends on the ViewPager
        return dependency instanceof ViewPager;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency)
    {
        if (dependencyMaxY == -1)
        {
            dependencyMaxY = dependency.getY();
        }
        float y = photoFragmentBottom - (dependencyMaxY - dependency.getY());
        child.setY(y);

        if (maxY == -1)
        {
            maxY = y;
        }

        if (maxY != -1)
        {
            // Alpha is 1 at the first y and 0 once y drops to 75% of it. For example, maxY 400
            // gives hideY 300, and y 350 gives alpha 0.5.
            float hideY = maxY * MIN_SCALE;
            float alpha = (y - hideY) / (maxY - hideY);
            alpha = Math.max(0, alpha);
            alpha = Math.min(1, alpha);
            child.setAlpha(alpha);
        }

        return true;
    }
}

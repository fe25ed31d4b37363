package com.norlato.pt.ui.profile;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.norlato.core.ui.WindowUtils;
import com.norlato.pt.R;

/**
 * Keeps the child just below the profile photo, moves it with the ViewPager and fades it as it
 * rises.
 */
public final class ProfileUserStatsBehavior extends CoordinatorLayout.Behavior<View> {

    public static final float MIN_SCALE = .75f;

    private float maxY = -1f;

    private float dependencyMaxY = -1f;

    private final float photoFragmentBottom;

    public ProfileUserStatsBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Resting Y is the text padding plus the spacing plus the photo container size.
        photoFragmentBottom = WindowUtils.getStatusBarHeight() + context.getResources().getDimension(R.dimen.spacing_8) +
                context.getResources().getDimension(R.dimen.profile_encircled_photo_container_size);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof ViewPager;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Remember the dependency's initial Y position.
        if (dependencyMaxY == -1f) {
            dependencyMaxY = dependency.getY();
        }

        // Move the child by the distance the dependency has moved from its initial position.
        float y = (photoFragmentBottom - (dependencyMaxY - dependency.getY()));
        child.setY(y);

        // The first computed position is used as the maximum
        if (maxY == -1f) {
            maxY = y;
        }

        // if we found our maxY, set transparency
        if (maxY != -1f) {
            // Alpha is 1 at maxY and 0 at 75% of maxY. With maxY 300, y = 262.5 gives (262.5 -
            // 225) / 75 = 0.5.
            float minTrans = maxY * MIN_SCALE;
            float fraction = (y - minTrans) / (maxY - minTrans);
            child.setAlpha(Math.min(1f, Math.max(0f, fraction)));
        }

        return true;
    }
}

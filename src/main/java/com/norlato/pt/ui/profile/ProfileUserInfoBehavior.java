/*
 * Shrinks a profile header as a ViewPager dependency moves up, scaling a circular view toward
 * toolbar height, scaling a name-and-program block toward 90%, and fading the program name's
 * colour. The first call to onDependentViewChanged works out, once, the smallest circle scale and
 * the dependency's travel distance from measured heights. It also finds the child views and caches
 * them in fields. Later calls turn the dependency's Y into a fraction and pass the derived scales
 * to the three private updaters, which rely on those cached views and values.
 */
package com.norlato.pt.ui.profile;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlato.pt.R;

public final class ProfileUserInfoBehavior extends CoordinatorLayout.Behavior<RelativeLayout> {
    /**
     * At the fully collapsed end the name-and-program block is drawn at 90% of its size.
     */
    public static final float MIN_NAME_AND_PROGRAM_SCALE = 0.9f;

    /**
     * -1 means the travel distance is not yet known; if the measured heights happen to give
     * exactly -1, minDependencyY is never set.
     */
    private int dependencyDelta = -1;
    private int minDependencyY;
    /**
     * -1 means not yet computed; the first call sets it to 1 before measuring, so if the child is
     * unmeasured or no toolbar is found the circle never scales and this is not retried.
     */
    private float minCircularScale = -1;

    /**
     * Used to blend the program name from light gray (startColor) to white (endColor).
     */
    private ArgbEvaluator argbEvaluator;
    private int startColor;
    private int endColor;

    private View userCircularView;
    private TextView programNameTextView;
    private ImageView programImageView;
    private View userAndProgramNameView;

    /*
     * Constructors for inflation.
     */

    public ProfileUserInfoBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /*
     *  Behavior overrides
     */

    @Override public boolean layoutDependsOn(CoordinatorLayout parent, RelativeLayout child, View dependency) {
        return dependency instanceof ViewPager;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, RelativeLayout child, View dependency) {
        // Example: toolbar measured at 56px and child margins of 8 and 8 leave 40; a child 120px
        // tall gives a minimum scale of 40/120 = 0.333.
        if (minCircularScale == -1) {
            minCircularScale = 1;
            int circularViewHeight = child.getMeasuredHeight();
            if (circularViewHeight > 0) {
                View toolbar = parent.findViewById(R.id.toolbar);
                if (toolbar != null) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                    if (layoutParams != null) {
                        int toolbarHeight = toolbar.getMeasuredHeight() - layoutParams.topMargin - layoutParams.bottomMargin;
                        minCircularScale = (float) toolbarHeight / (float) circularViewHeight;
                    }
                }
            }
        }
        if (dependencyDelta == -1) {
            View collapsingDelta = parent.findViewById(R.id.profile_collapsing_delta);
            if (collapsingDelta != null) {
                View toolbar = parent.findViewById(R.id.toolbar);
                if (toolbar != null) {
                    // Example: a collapsing-delta view 300px tall and a 56px toolbar give 244.
                    // minDependencyY is taken from the dependency's Y on this first call: at Y =
                    // 400 it becomes 156, so the fraction is 0 at Y 156 and 1 at Y 400.
                    dependencyDelta = collapsingDelta.getMeasuredHeight() - toolbar.getMeasuredHeight();
                    if (dependencyDelta != -1) {
                        minDependencyY = (int) dependency.getY() - dependencyDelta;
                    }
                }
            }
        }
        if (userAndProgramNameView == null) {
            userAndProgramNameView = child.findViewById(R.id.profile_info);
            if (userAndProgramNameView != null) {
                if (programNameTextView == null) {
                    programNameTextView = userAndProgramNameView.findViewById(R.id.profile_program_name);
                    // The evaluator and colours are set only when the text view is first looked
                    // up, and updateProgramNameTextView later relies on them.
                    argbEvaluator = new ArgbEvaluator();
                    Context context = programNameTextView.getContext();
                    startColor = ContextCompat.getColor(context, R.color.light_gray);
                    endColor = ContextCompat.getColor(context, R.color.white);
                }
                if (programImageView == null) {
                    programImageView = userAndProgramNameView.findViewById(R.id.profile_program_image);
                }
            }
        }
        if (userCircularView == null) {
            userCircularView = child.findViewById(R.id.profile_rounded_bar);
        }
        boolean changed = false;
        // Nothing is scaled until the travel distance and both views are known; returning false
        // then tells CoordinatorLayout the child did not change.
        if (minDependencyY != -1 && dependencyDelta != -1 && userAndProgramNameView != null && userCircularView != null) {
            changed = true;

            // Float division, since getY returns a float: Y = 278 with minimum 156 and delta 244
            // gives 0.5, and the value is not clamped here.
            float dependencyPercent = (dependency.getY() - minDependencyY) / dependencyDelta;

            // Interpolates from minCircularScale up to 1 and clamps to that range: with 0.333 and
            // a fraction of 0.5 this gives 0.667.
            float circularScale = Math.max(
                    Math.min(1f, minCircularScale + (1 - minCircularScale) * dependencyPercent),
                    minCircularScale);
            // Same interpolation over 0.9 to 1: a fraction of 0.5 gives 0.95.
            float nameAndProgramScale = Math.max(
                    Math.min(1f, MIN_NAME_AND_PROGRAM_SCALE + (1 - MIN_NAME_AND_PROGRAM_SCALE) * dependencyPercent),
                    MIN_NAME_AND_PROGRAM_SCALE);

            updateCircularView(circularScale);

            updateUserAndProgramNameView(circularScale, nameAndProgramScale);
            updateProgramNameTextView(circularScale);
        }
        return changed;
    }

    /*
     * Private methods
     */

    private void updateCircularView(float scale) {
        // Pivoting at the top-right corner keeps the circle's top and right edges fixed while it
        // shrinks.
        userCircularView.setPivotX(userCircularView.getWidth());
        userCircularView.setPivotY(0);
        userCircularView.setScaleX(scale);
        userCircularView.setScaleY(scale);
    }

    private void updateUserAndProgramNameView(float circularScale, float userAndProgramNameScale) {
        userAndProgramNameView.setPivotX(0);
        userAndProgramNameView.setPivotY(0);

        // Centers the block vertically on the scaled circle: a 120px circle at 0.667 is 80px, a
        // 60px block at 0.95 is 57px, so Y = 40 - 28.5 = 11.5.
        int circularHeight = (int) (userCircularView.getHeight() * circularScale);
        int nameAndProgramHeight = (int) (userAndProgramNameView.getHeight() * userAndProgramNameScale);

        userAndProgramNameView.setScaleX(userAndProgramNameScale);
        userAndProgramNameView.setScaleY(userAndProgramNameScale);

        userAndProgramNameView.setY((circularHeight / 2f) - (nameAndProgramHeight / 2f));
    }

    private void updateProgramNameTextView(float circularScale) {
        if (programNameTextView != null) {
            // Measures how far the circle has shrunk: 1 at minCircularScale (white) and 0 at full
            // size (light gray).
            float scale = 1f - ((circularScale - minCircularScale) / (1f - minCircularScale));
            int color = (Integer) argbEvaluator.evaluate(scale, startColor, endColor);
            programNameTextView.setTextColor(color);
        }
    }
}

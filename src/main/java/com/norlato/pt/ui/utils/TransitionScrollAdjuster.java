package com.norlato.pt.ui.utils;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Container scroll adjuster that will preserve the scroll position while transitions are running on
 * the container's children.  It takes into account whether a view transition is putting the view
 * above or below the scroll position when the animation begins.  A view that transitions in from the
 * top of the screen will not affect the scroll position, nor will a view added after the previous
 * view position.
 */
@SuppressWarnings("WeakerAccess")
public class TransitionScrollAdjuster implements LayoutTransition.TransitionListener, View.OnLayoutChangeListener
{
    /**
     * Each view with a transition in progress maps to the type of the first transition reported
     * for it. A repeated start for the same view keeps the original type.
     */
    private Map<View, Integer> animatingViews = new HashMap<>();
    private ViewGroup scrollContainer;
    /**
     * -1 means no transition is running. Any other value is the scroll offset that layout
     * corrections are measured from.
     */
    private int savedScrollY = -1;

    private List<ViewGroup> transitionGroups = new ArrayList<>();

    @Override
    public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType)
    {
        // A second start for a view already being tracked is ignored, so its type and the saved
        // baseline are not overwritten.
        if (!animatingViews.containsKey(view))
        {
            animatingViews.put(view, transitionType);
            // The baseline is captured only when the first view starts. Offsets are then measured from
            // the scroll position before any tracked transition began.
            if (savedScrollY == -1) savedScrollY = scrollContainer.getScrollY();
        }
    }

    @Override
    public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType)
    {
        // An end event for a view that was never tracked is ignored.
        if (animatingViews.containsKey(view))
        {
            animatingViews.remove(view);

            // If there aren't any more animations running, reset the scroll position saver
            if (animatingViews.isEmpty()) savedScrollY = -1;
        }
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        // Adjust the scroll position if we are animating
        if (savedScrollY != -1)
        {
            // Start from the saved baseline on every layout rather than the current scroll. This
            // keeps repeated layout passes during one animation from compounding the correction.
            int currentScrollY = savedScrollY;
            for (View animatingView : animatingViews.keySet())
            {
                // Adjust scroll position amount based on where this view is and what kind of animation it's doing
                currentScrollY += getViewScrollOffset(animatingView);
            }

            // For example, saved 300 plus an appearing view of height 50 above the viewport
            // scrolls to 350.
            scrollContainer.scrollTo(0, currentScrollY);
        }
    }

    /**
     * Checks to see if the view is offscreen above the top of the current scroll, then returns
     * the measured view height to add or remove depending on the type of animation running.
     * @param view View to check.
     * @return View height (positive or negative).
     */
    private int getViewScrollOffset(View view)
    {
        // If the view is offscreen above our current scroll position, adjust for its height
        if (view.getY() < scrollContainer.getScrollY())
        {
            // Adjust the offset based on whether the view is adding or removing
            int addition = animatingViews.get(view) == LayoutTransition.APPEARING ? 1 : -1;
            // Only APPEARING adds height. Every other transition type, including CHANGING,
            // subtracts it.
            return view.getHeight() * addition;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Attaches the {@link TransitionScrollAdjuster} to the view.  This finds nested ViewGroups,
     * and recursively adds the adjuster to the child ViewGroups' {@link LayoutTransition}.
     *
     * @param container View to attach to.
     */
    public void attachTo(ViewGroup container)
    {
        scrollContainer = container;
        // Any groups found by an earlier attach are replaced here, and detach only unregisters
        // this latest list.
        transitionGroups = findTransitionGroups(container);

        // Add OnViewLayoutChanges listener to all children as they must support Transitions
        for (ViewGroup group : transitionGroups)
        {
            // Every group in the list has a non-null LayoutTransition, because
            // findTransitionGroups only adds such groups.
            group.getLayoutTransition().addTransitionListener(this);
            group.addOnLayoutChangeListener(this);
        }
    }

    /**
     * Finds the descendant ViewGroups which have Transitions applied to them.
     *
     * @param container View container to check for Transitions.
     * @return A list of ViewGroups which have Transitions applied to them.
     */
    private List<ViewGroup> findTransitionGroups(ViewGroup container)
    {
        // The container itself is never included, only its descendants.
        List<ViewGroup> transitionGroups = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++)
        {
            View view = container.getChildAt(i);

            // View must be a ViewGroup to support Transitions
            if (view instanceof ViewGroup)
            {
                ViewGroup viewGroup = (ViewGroup) view;

                // Add the ViewGroup to the list if it contains a Transition
                if (viewGroup.getLayoutTransition() != null)
                {
                    transitionGroups.add(viewGroup);
                }
                else
                {
                    // Recursively look deeper if the ViewGroup has no Transition
                    transitionGroups.addAll(findTransitionGroups(viewGroup));
                }
            }
        }

        return transitionGroups;
    }

    /**
     * Detaches the {@link TransitionScrollAdjuster} from the view.  This removes the
     * adjuster from this view and any nested ViewGroups children which have Transitions applied to them.
     */
    public void detach()
    {
        for (ViewGroup group : transitionGroups)
        {
            group.getLayoutTransition().removeTransitionListener(this);
            group.removeOnLayoutChangeListener(this);
        }
    }
}

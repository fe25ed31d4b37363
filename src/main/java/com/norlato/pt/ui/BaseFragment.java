/*
 * Shared base for fragments that owns a TaskManager, which runs only between attach and detach,
 * and delays the onViewReady hook until an optional reveal animation taken from the arguments has
 * finished. reloadData and setUserVisibleHint are forwarded down to child fragments, so a whole
 * nested fragment tree can be refreshed or shown and hidden from the top. Subclasses use getTasks
 * for background work and override onViewReady for work that must wait for the animation.
 */
package com.norlato.pt.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.norlato.core.ui.ViewAnimations;
import com.norlato.pt.NorlaToApplication;
import com.norlato.tasks.TaskManager;
import com.norlato.tasks.TaskManagerFactory;

import java.util.List;

/**
 * Base {@link android.support.v4.app.Fragment} class with common functions
 * to be reused across all fragments
 *
 */
public abstract class BaseFragment extends Fragment implements Reloadable {

    /**
     * Created once per fragment instance and kept across attach and detach cycles; each cycle
     * starts and stops the same manager.
     */
    private final TaskManager tasks;

    public BaseFragment() {
        tasks = TaskManagerFactory.createDefaultManager();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Runs after super.onAttach so that getContext is non-null when the manager starts.
        this.tasks.start(getContext());
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The reveal runs only when the arguments hold an int array with at least two values, used
        // as the x and y of the animation; for example {120, 480} animates from (120, 480). A
        // missing or shorter array calls onViewReady right away.
        if (getArguments() != null) {
            int[] animationPoint = getArguments().getIntArray(WebViewActivity.EXTRA_ANIMATION_POINT);
            if (animationPoint != null && animationPoint.length > 1) {
                ViewAnimations.showWhenLaidOut(view, animationPoint[0], animationPoint[1], new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        super.onAnimationEnd(animation);
                        // The animation can end after the fragment has been removed, so the hook
                        // is skipped unless the fragment is still attached.
                        if (isAdded() && !isDetached()) {
                            onViewReady(view);
                        }
                    }
                });
            } else {
                onViewReady(view);
            }
        } else {
            onViewReady(view);
        }
    }

    /**
     * Hook called once per created view, either at once or after the reveal animation ends; it
     * does nothing by default.
     */
    protected void onViewReady(final View view) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the start in onAttach, so tasks never outlive the attachment.
        this.tasks.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Once destroyed, the fragment is handed to the application's ref watcher for the host
        // activity.
        NorlaToApplication.getRefWatcher(getActivity()).watch(this);
    }

    /**
     * Gets the {@link TaskManager} handler bound to this fragment
     *
     * @return the handler instance
     */
    protected final TaskManager getTasks() {
        return this.tasks;
    }

    /**
     * Reloads all child fragments that are {@link Reloadable}
     */
    @Override
    public void reloadData() {
        // Children are reloaded only while this fragment is attached; child BaseFragments forward
        // the call in turn, so the reload spreads through the whole nested tree.
        if (isAdded() && !isDetached()) {
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof Reloadable) {
                        ((Reloadable) fragment).reloadData();
                    }
                }
            }
        }
    }

    /**
     * Gets NorlaToActivity handler
     *
     * @return the {@link NorlaToActivity} instance
     */
    protected final NorlaToActivity getNorlaToActivity(){
        // This throws ClassCastException if the host activity is not a NorlaToActivity.
        return (NorlaToActivity)getActivity();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Null entries in the child list are skipped; each remaining child gets the same
        // visibility hint as this fragment.
        if (isAdded() && !isDetached() && getChildFragmentManager() != null && getChildFragmentManager().getFragments() != null) {
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                if (fragment != null) {
                    fragment.setUserVisibleHint(isVisibleToUser);
                }
            }
        }
    }

    protected void resetTitle(){
        // Clears the toolbar title to an empty string; nothing happens when the host activity has
        // no support action bar.
        if (getNorlaToActivity().getSupportActionBar() != null){
            getNorlaToActivity().getSupportActionBar().setTitle("");
        }
    }

    /**
     * Hook for subclasses to update the toolbar title; does nothing by default.
     */
    public void setTitle(final String title) {}

}

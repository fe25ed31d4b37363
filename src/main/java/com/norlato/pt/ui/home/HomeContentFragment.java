/*
 * Base for screens shown in HomeActivity's content layer, each using the f_home layout with
 * home_content_content as its container and its toolbar as the activity's action bar. HomeActivity
 * calls consumesBackPress on back and selectSection when a new intent reopens the same screen
 * class; both do nothing here.
 */
package com.norlato.pt.ui.home;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlato.pt.R;
import com.norlato.pt.ui.AbstractLayoutFragment;

public abstract class HomeContentFragment extends AbstractLayoutFragment {

    private TextView toolbarTitle;

    // *********************************************************************************************
    // Overridden Methods
    // *********************************************************************************************

    @Override
    protected int getContainerId() {
        return R.id.home_content_content;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.f_home;
    }

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /**
         * Nothing to do here.
         */
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The toolbar is set up before the parent's onViewCreated runs.
        initToolbar(view);

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Does nothing when the layout has no toolbar, leaving toolbarTitle null.
     */
    protected void initToolbar(View v) {
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbarTitle = toolbar.findViewById(R.id.toolbar_title);

            getNorlaToActivity().setSupportActionBar(toolbar);

            resetTitle();
        }
    }

    /**
     * Returning true makes HomeActivity stop its back handling at this screen.
     */
    public boolean consumesBackPress() {
        return false;
    }

    /**
     * Shows the part of the screen that the given app path names. Screens without sections ignore
     * it.
     */
    public void selectSection(String appPath) {
    }
}

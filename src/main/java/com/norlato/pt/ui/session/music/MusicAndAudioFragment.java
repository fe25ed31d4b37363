/*
 * Shows the music screen as a swipeable set of tabs, one for each MusicSectionType constant, and
 * each tab is backed by its own child fragment. The adapter is built once in onCreate on the child
 * fragment manager. Each time the view is created, setupPager attaches the adapter to the pager,
 * picks the opening tab and installs the toolbar as the action bar. Tab position, page fragment
 * and tab title are all derived from the enum's declaration order, so reordering the constants
 * reorders the tabs.
 */
package com.norlato.pt.ui.session.music;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlato.music.MusicController;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.state.UserSavedState;

public class MusicAndAudioFragment extends BaseFragment {

    /**
     * Declaration order is the tab order, because ordinal() and values()[position] map positions
     * to sections; position 1 is OTHER_MUSIC.
     */
    private enum MusicSectionType {
        NORLATO_RADIO(R.string.music_tabs_radio),
        OTHER_MUSIC(R.string.music_tabs_other),
        SETTINGS(R.string.music_tabs_settings);

        /**
         * String resource id of the tab label, resolved in getPageTitle.
         */
        private final int title;

        MusicSectionType(int title) {
            this.title = title;
        }

        @StringRes
        public int getTitle() {
            return title;
        }
    }

    private SectionPagerAdapter sectionsAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once for each fragment instance and reused every time setupPager runs on a newly
        // created view.
        sectionsAdapter = new SectionPagerAdapter(getChildFragmentManager());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Check themes for loading
        TypedValue tv = new TypedValue();
        // If the current theme defines musicAndAudioFragmentTheme, the inflater is cloned with
        // that style so the layout inflates under it; otherwise the plain inflater is used.
        if (getContext() != null && getContext().getTheme().resolveAttribute(R.attr.musicAndAudioFragmentTheme, tv, true)) {
            Context contextThemeWrapper = new ContextThemeWrapper(getContext(), tv.data);
            inflater = inflater.cloneInContext(contextThemeWrapper);
        }

        return inflater.inflate(R.layout.f_music_audio, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setupPager(view);
        UserSavedState.setFeedFmScreenShown(true);
    }

    private void setupPager(View v) {
        ViewPager viewPager = v.findViewById(R.id.music_viewpager);
        viewPager.setAdapter(sectionsAdapter);
        // When the music controller reports a stop request, the pager opens on the other-music tab
        // (index 1) instead of the first tab.
        if (MusicController.getInstance().isStopRequested()) {
            viewPager.setCurrentItem(MusicSectionType.OTHER_MUSIC.ordinal());
        }
        // The limit equals the tab count (3), so every page stays created while the user swipes
        // between tabs.
        viewPager.setOffscreenPageLimit(MusicSectionType.values().length);

        final Toolbar toolbar = v.findViewById(R.id.toolbar);

        if (toolbar != null) {
            // A toolbar replaces the activity's action bar and gets the up arrow only when the
            // inflated layout contains one.
            getNorlaToActivity().setSupportActionBar(toolbar);
            final ActionBar actionBar = getNorlaToActivity().getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        reloadData();
    }

    private class SectionPagerAdapter extends FragmentPagerAdapter {

        SectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position indexes the enum directly; getCount returns values().length, which keeps
            // positions within 0..2.
            MusicSectionType type = MusicSectionType.values()[position];
            final Fragment fragment;
            switch (type) {
                case NORLATO_RADIO:
                    fragment = MusicRadioFragment.newInstance();
                    break;
                case OTHER_MUSIC:
                    fragment = OtherMusicFragment.newInstance();
                    break;
                // The default label shares the SETTINGS branch, so the final variable is assigned
                // on every path through the switch.
                default:
                case SETTINGS:
                    fragment = MusicSettingsFragment.newInstance();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return MusicSectionType.values().length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(MusicSectionType.values()[position].getTitle());
        }
    }

    public static MusicAndAudioFragment newInstance() {
        return new MusicAndAudioFragment();
    }
}

/*
 * Hosts the profile screen: a header filled by a ProfileAdapter and a ViewPager with one tab per
 * ProfileSectionType. User and program come from the ApplicationState and ProgramManager
 * singletons. They are bound in reloadData and again whenever a local broadcast reports a user or
 * program change; the receiver is registered in onStart and removed in onDestroyView. A requested
 * app path is stored by selectSection and applied once the pager exists. The window is marked
 * secure on attach when a user is present, and unmarked on detach.
 */
package com.norlato.pt.ui.profile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.program.UserProgram;
import com.norlato.api.domain.user.User;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.core.ui.WindowUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.achievement.UserBadgesFragment;
import com.norlato.pt.ui.home.HomeContentFragment;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.session.history.SessionListFragment;
import com.norlato.pt.ui.settings.profile.EncircledProfilePhotoFragment;
import com.norlato.state.ApplicationState;
import com.norlato.state.ProgramManager;

import java.util.Objects;

/**
 * Profile screen with the user's stats and tabs for sessions and badges.
 */
public class ProfileFragment extends HomeContentFragment {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private SectionPagerAdapter pagerAdapter;
    private String appPath;
    /**
     * Rebinds without replaying the fade-in, unlike reloadData; profileAdapter is read only when
     * an intent arrives, after the field below has been initialised.
     */
    private final IntentReceiverBase dataReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(Intent intent) {
            profileAdapter.bindData(ApplicationState.getInstance().getUser(), ProgramManager.getInstance().getProgram());
        }
    };
    private ProfileAdapter profileAdapter = new ProfileAdapter();

    /**
     * Without a current user this returns before recording the requested section and before
     * securing the window. The pager does not exist yet, so selectSection only stores the path
     * here and onViewCreated applies it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        final User user = ApplicationState.getInstance().getUser();
        if (user == null) return;

        final Bundle args = getArguments();
        if (args != null) {
            selectSection(args.getString("EXTRA_APP_PATH"));
        }

        if (getActivity() != null) {
            WindowUtils.setSecure(getActivity().getWindow(), true);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.f_profile;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.f_profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * A settings tap sends an analytics event and navigates to settings; any other item goes to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.menu_settings:
                new AnalyticsManager.ViewActionEvent("Navigation - Settings - Tapped").send();
                AppPathNavigator.openPath(getNorlaToActivity(), AppPaths.getSettings());
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onStart() {
        super.onStart();

        new AnalyticsManager.ViewActionEvent("Profile - Presented").send();

        // Setup data receiver
        final IntentFilter filter = new IntentFilter();
        // Only broadcasts with exactly these action names reach the receiver, and only between
        // onStart and onDestroyView.
        filter.addAction("ApplicationState.ACTION_USER_UPDATED");
        filter.addAction("ProgramManager.ACTION_PROGRAM_CHANGED");
        filter.addAction("ProgramManager.ACTION_PROGRAM_COMPLETED");
        dataReceiver.registerLocal(filter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onStart registers the receiver again for a new view.
        dataReceiver.unregisterLocal();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() != null) {
            WindowUtils.setSecure(getActivity().getWindow(), false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // bindViews must precede reloadData below, because binding does nothing until the adapter
        // has its Context; pagerAdapter is also set before updateTabAccessibility, which reads it.
        profileAdapter.bindViews(view);
        viewPager = view.findViewById(R.id.profile_view_pager);
        tabLayout = view.findViewById(R.id.fixed_tabs);
        pagerAdapter = new SectionPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        updateTabAccessibility(tabLayout);
        final ViewGroup infoContainer = view.findViewById(R.id.profile_info_container);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateTabAccessibility(tabLayout);
                // Positions follow ProfileSectionType order: 0 is sessions and 1 is badges.
                switch (position) {
                    case 0:
                        new AnalyticsManager.ViewActionEvent("Profile - Sessions - Presented").send();
                        break;
                    case 1:
                        new AnalyticsManager.ViewActionEvent("Profile - Badges - Presented").send();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Applies a path stored earlier, for example in onAttach, now that the pager exists.
        selectSection(appPath);
        final EncircledProfilePhotoFragment photoFragment = (EncircledProfilePhotoFragment) getChildFragmentManager()
                .findFragmentById(R.id.profile_encircled_image);
        if (photoFragment != null) {
            // Another animateIn trigger besides the avatar callback and reloadData; each call
            // restarts the fades and posts another end notification.
            photoFragment.setListener(new EncircledProfilePhotoFragment.OnPhotoLoadedListener() {
                @Override
                public void onPhotoLoaded() {
                    profileAdapter.animateIn();
                }
            });
        }

        reloadData();

        // Removing and re-adding the info view moves it to the end of the container's children, so
        // it is drawn after, and above, its siblings.
        View infoView = view.findViewById(R.id.profile_info);
        infoContainer.removeView(infoView);
        infoContainer.addView(infoView);
    }

    /**
     * Called again on each page change so every tab's selected or not-selected description stays
     * current.
     */
    private void updateTabAccessibility(TabLayout layout) {
        for (int i = 0; i < layout.getTabCount(); i++) {
            TabLayout.Tab tab = layout.getTabAt(i);
            if (tab != null) {
                tab.setContentDescription(pagerAdapter.tabDescription(i, tab.isSelected()));
            }
        }
    }

    @Override
    public void selectSection(String appPath) {
        this.appPath = appPath;
        if (appPath == null || viewPager == null) {
            return;
        }
        final String userAchievementsPath = Uri.parse(AppPaths.getCurrentUserAchievements()).getPath();
        // Only an exact match with the path part of the achievements URI opens the badges tab; any
        // other path falls back to sessions. The ordinal serves as the page index because the
        // pager adapter lists the enum values in declaration order.
        final ProfileSectionType sectionType = Objects.equals(appPath, userAchievementsPath) ? ProfileSectionType.BADGES : ProfileSectionType.SESSIONS;
        final int position = sectionType.ordinal();

        // Posting defers the animated page change to a later message on this thread's looper,
        // after the current callback has finished.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(position, true);
            }
        });
    }

    @Override
    public void reloadData() {
        super.reloadData();

        final User user = ApplicationState.getInstance().getUser();
        final UserProgram program = ProgramManager.getInstance().getProgram();
        profileAdapter.bindData(user, program);
        // Replaces any earlier listener. When the header fade should be over, the tabs and pager
        // fade in, but only while the fragment is still added and its tab view exists.
        profileAdapter.setAnimationListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (isAdded() && !isDetached() && tabLayout != null) {
                    tabLayout.animate().alpha(1);
                    viewPager.animate().alpha(1);
                }
            }
        });
        profileAdapter.animateIn();
    }

    @Override
    protected void initToolbar(View view) {
        super.initToolbar(view);
        final View toolbar = view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            WindowUtils.addStatusBarPadding(toolbar);
        }
        final ActionBar actionBar = getNorlaToActivity().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.profile_title);
        }
    }

    /**
     * Pager Adapter for managing sections contained in this fragment.
     */
    private class SectionPagerAdapter extends FragmentPagerAdapter {
        final ProfileSectionType[] sections;

        SectionPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            sections = ProfileSectionType.values();
        }

        @Override
        public Fragment getItem(int position) {
            final ProfileSectionType section = sections[position];
            BaseFragment fragment = null;
            switch (section) {
                case SESSIONS:
                    fragment = new SessionListFragment();
                    break;
                case BADGES:
                    fragment = new UserBadgesFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return sections.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            final ProfileSectionType section = sections[position];
            return getString(section.getTitle());
        }

        /**
         * The chosen template takes the section title as its only format argument.
         */
        private String tabDescription(int position, boolean isSelected) {
            return String.format(isSelected ?
                            getString(R.string.accessibility_tab_selected) :
                            getString(R.string.accessibility_tab_not_selected),
                    getString(sections[position].getTitle()));
        }
    }
}

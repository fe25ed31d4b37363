/*
 * Runs the screen shown before sign-in: a ViewPager of FrontDoorVideoFragments, one per
 * FrontDoorVideoPage constant in declaration order, a volume control kept in step with the media
 * stream, and a button that opens LoginActivity. PagesAdapter records each instantiated fragment
 * in an array and makes this activity its PageCompleteListener. onPageComplete advances the pager,
 * which fires onPageSelected. That looks the fragment up in the array and slides its title in from
 * a side chosen by the previous position.
 */
package com.norlato.pt.ui.onboarding.frontdoor;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.onboarding.login.LoginActivity;

/**
 * First screen for a user who is not signed in: the front door videos, one FrontDoorVideoFragment
 * per FrontDoorVideoPage in a pager, and a button that leads on to LoginActivity. A page whose
 * video ends moves the pager to the next page.
 */
public class FrontDoorActivity extends NorlaToActivity implements PageCompleteListener {

    /**
     * Bundle key under which createPageFragment stores the FrontDoorVideoPage.
     */
    private static final String ARG_PAGE = "ARG_PAGE";

    private ViewPager pager;
    private FrontDoorVolumeControl volumeControl;

    /**
     * The page selected before the current one, used to pick the side the title slides in from.
     */
    private int lastPosition;

    @Override
    protected boolean requiresAuthSession() {
        // Shown to users who are not signed in
        return false;
    }

    @Override
    protected boolean requiresConsentsAffirmation() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_frontdoor);

        // The hardware volume keys change the media volume the videos play at.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        volumeControl = findViewById(R.id.frontdoor_volume_control);

        pager = findViewById(R.id.frontdoor_pager);
        pager.setAdapter(new PagesAdapter(getSupportFragmentManager()));
        // Seeded from the pager's current item, so the first page change is compared against the
        // page actually shown.
        lastPosition = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                FrontDoorVideoFragment fragment = getPageFragment(position);
                // The array slot is null if the adapter has not instantiated the page or has
                // destroyed it, and a fragment has no view before its view is created; either way
                // no slide runs.
                if (fragment != null && fragment.getView() != null) {
                    // Moving to a lower position slides in from the left, otherwise from the
                    // right; going from page 2 back to page 1 gives LEFT.
                    fragment.slideIn(position < lastPosition
                            ? FrontDoorVideoFragment.Direction.LEFT
                            : FrontDoorVideoFragment.Direction.RIGHT);
                }
                // Updated even when no slide ran, so the next direction is computed from the page
                // really shown.
                lastPosition = position;
            }
        });

        findViewById(R.id.frontdoor_get_started_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AnalyticsManager.ViewActionEvent("Front Door - Get Started - Tapped").send();

                LoginActivity.startMe(FrontDoorActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        new AnalyticsManager.ViewActionEvent("Front Door - Presented").send();

        // The control appears only while the media volume is low.
        if (volumeControl != null) {
            // Synced before show, so the control reflects the volume as it is when the screen
            // comes back.
            volumeControl.syncVolume();
            volumeControl.show();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Keeps the volume slider in step with the hardware keys.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                && volumeControl != null) {
            volumeControl.syncVolume();
            volumeControl.scheduleHide();
        }
        // The event still goes to super, so the default key handling is unchanged.
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Moves on to the next page when the visible page's video is over. The last page stays.
     */
    @Override
    public void onPageComplete(FrontDoorVideoPage page) {
        // Pages map to positions by enum ordinal, the same order PagesAdapter uses; for the last
        // page, ordinal + 1 equals the page count and the pager stays.
        int next = page.ordinal() + 1;
        if (pager != null && next < FrontDoorVideoPage.values().length) {
            pager.setCurrentItem(next, true);
        }
    }

    private FrontDoorVideoFragment getPageFragment(int position) {
        PagesAdapter adapter = (PagesAdapter) pager.getAdapter();
        // Null for any position whose fragment is not held at the moment.
        return adapter != null ? adapter.getFragment(position) : null;
    }

    /**
     * The fragment for a page, with the page in the arguments the fragment reads.
     */
    static FrontDoorVideoFragment createPageFragment(FrontDoorVideoPage page) {
        FrontDoorVideoFragment fragment = new FrontDoorVideoFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * One page per FrontDoorVideoPage, in declaration order. The listener is set again on every
     * instantiation, so fragments restored by the FragmentManager report to this activity too.
     */
    private class PagesAdapter extends FragmentPagerAdapter {

        /**
         * Live fragments by position, filled in instantiateItem and cleared in destroyItem.
         */
        private final FrontDoorVideoFragment[] fragments = new FrontDoorVideoFragment[FrontDoorVideoPage.values().length];

        PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the FragmentManager holds no fragment for
            // the position yet.
            return createPageFragment(FrontDoorVideoPage.values()[position]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FrontDoorVideoFragment fragment = (FrontDoorVideoFragment) super.instantiateItem(container, position);
            fragment.setListener(FrontDoorActivity.this);
            // super may return a restored fragment rather than one from getItem; either is
            // recorded here for getPageFragment.
            fragments[position] = fragment;
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Cleared so getPageFragment no longer hands out a fragment the pager has released.
            fragments[position] = null;
        }

        @Override
        public int getCount() {
            return FrontDoorVideoPage.values().length;
        }

        FrontDoorVideoFragment getFragment(int position) {
            return fragments[position];
        }
    }

    /**
     * Opens the front door as the only screen of a new task, so nothing signed-in stays behind it
     * (used on logout as well as from the splash).
     */
    public static void startMe(Activity activity) {
        Intent intent = new Intent(activity, FrontDoorActivity.class);
        // CLEAR_TASK works only together with NEW_TASK; the pair removes every activity of the
        // task before this one starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}

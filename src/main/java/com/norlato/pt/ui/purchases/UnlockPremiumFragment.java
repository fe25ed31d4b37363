/*
 * Builds the premium screen. It inflates the layout, makes its toolbar the host's action bar,
 * embeds a PurchasesFragment as a child, and slides the product area in when purchases are ready.
 * The standalone flag switches between an up button with a title and a Skip menu item.
 * setupToolbar reads the flag when the view is created, so setStandalone must be called before
 * that. Purchase completion is received but does not change the screen.
 */
package com.norlato.pt.ui.purchases;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.core.ui.ViewUtils;
import com.norlato.core.ui.WindowUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.NorlaToActivity;

/**
 * Displays a view to unlock premium purchases
 */
public class UnlockPremiumFragment extends BaseFragment implements PurchasesFragment.PurchasesListener
{
    private View productsView;
    private ScrollView scrollView;

    /**
     * Defaults to true, which shows the up button and title and hides Skip.
     */
    private boolean standalone = true;

    public UnlockPremiumFragment()
    {
    }

    public UnlockPremiumFragment setStandalone(boolean standalone)
    {
        this.standalone = standalone;

        return this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.f_unlock_premium, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        this.productsView = view.findViewById(R.id.unlock_premium_products);
        this.scrollView = view.findViewById(R.id.unlock_premium_scroll_view);

        this.setupToolbar(view);
        this.addPurchasesFragment();

        // Runs once straight away, and the child calls it again when its products are ready. The
        // slide-in can therefore run twice.
        this.onPurchasesReady();
    }

    protected void addPurchasesFragment()
    {
        Fragment fragment = this.getChildFragmentManager().findFragmentByTag("TAG_PURCHASES_FRAGMENT");
        // Adds a child only if none is attached under the tag. This keeps a recreated view from
        // stacking duplicate PurchasesFragments.
        boolean showRoot = (fragment == null) || (!fragment.isAdded()) || (fragment.isDetached());
        if (showRoot)
        {
            FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.unlock_premium_products, new PurchasesFragment().setListener(this), "TAG_PURCHASES_FRAGMENT");
            // Allows the commit even after state has been saved. The transaction may then be lost
            // on restore.
            transaction.commitAllowingStateLoss();
        }
    }

    protected void setupToolbar(View view)
    {
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        this.setHasOptionsMenu(true);

        Toolbar toolbar = view.findViewById(R.id.unlock_premium_toolbar);
        // Moves the toolbar down by the status bar height.
        WindowUtils.setStatusBarTopMargin(toolbar);
        toolbar.setVisibility(View.VISIBLE);

        NorlaToActivity activity = this.getNorlaToActivity();
        // The host must be a NorlaToActivity. This toolbar becomes its action bar.
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(this.standalone);
            // Outside standalone mode the title is empty.
            actionBar.setTitle(standalone ? this.getString(R.string.norlato_premium) : "");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reloads on every resume, not only on the first view creation.
        this.reloadData();
    }

    @Override
    public void onPurchasesReady()
    {
        this.productsView.setVisibility(View.VISIBLE);

        // Waits for layout so that the heights used below are measured and not zero.
        ViewUtils.runWhenLaidOut(this.productsView, new Runnable()
        {
            @Override
            public void run()
            {
                // The Runnable can run after the fragment is gone, when getResources() would fail.
                if (isAdded() && !isDetached())
                {
                    ViewAnimations.slideIn(UnlockPremiumFragment.this.productsView,
                        UnlockPremiumFragment.this.getResources().getInteger(R.integer.animation_duration));

                    // Animates the scroll view's padding to the height of purchases_container,
                    // over the same duration as the slide-in.
                    ViewAnimations.createPaddingAnimator(UnlockPremiumFragment.this.scrollView,
                        UnlockPremiumFragment.this.productsView.findViewById(R.id.purchases_container).getHeight(),
                        UnlockPremiumFragment.this.getResources().getInteger(R.integer.animation_duration)).start();
                }
            }
        });
    }

    @Override
    public void onPurchaseCompleted()
    {
        // Do not exit the view at this time
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.f_unlock_premium, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // Skip is visible only when the fragment is embedded, not when it stands alone.
        menu.findItem(R.id.menu_skip).setVisible(!this.standalone);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.menu_skip:
        {
            this.onSkipTapped();
            return true;
        }

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    private void onSkipTapped()
    {
        new AnalyticsManager.ViewActionEvent("Unlock Premium - Skip - Tapped").send();

        // Finishes the whole host activity, not just this fragment.
        this.getActivity().finish();
    }
}

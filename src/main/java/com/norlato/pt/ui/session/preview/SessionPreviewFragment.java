/*
 * Shows the preview of one workout session: header image, info block, description, list of
 * components, and a favorite toggle in the toolbar menu. Views are bound in onViewCreated. When
 * reloadData finds a session it reveals the info, in portrait only after the header image has
 * loaded, and the end of the info container's fade calls showComponents. onComponentsReceived also
 * calls showComponents, so the list appears only after both have happened. Favoriting needs a
 * current purchase, runs as a task, and on success updates the menu and sends a local broadcast; a
 * receiver registered from onStart to onStop keeps the purchase current.
 */
package com.norlato.pt.ui.session.preview;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.purchase.ProgramPurchase;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.core.broadcast.BroadcastHelper;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.core.logging.Logger;
import com.norlato.core.threading.ThreadRunner;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.core.ui.ViewUtils;
import com.norlato.core.ui.WindowUtils;
import com.norlato.core.ui.fab.FloatingActionButton;
import com.norlato.core.ui.overlay.Overlay;
import com.norlato.credentials.GooglePlayErrors;
import com.norlato.pt.R;
import com.norlato.pt.ui.common.LoadingView;
import com.norlato.pt.ui.purchases.UnlockPremiumActivity;
import com.norlato.pt.ui.session.ComponentPreviewActivity;
import com.norlato.pt.ui.session.SessionBackgroundLoader;
import com.norlato.pt.ui.session.SessionComponentsAdapter;
import com.norlato.pt.ui.session.SessionInfoView;
import com.norlato.pt.ui.utils.AnimationEndListener;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.pt.ui.utils.HideableDialog;
import com.norlato.pt.ui.utils.PromptBuilder;
import com.norlato.pt.ui.utils.SpringInterpolator;
import com.norlato.state.AppStatePrefs;
import com.norlato.state.PurchaseManager;
import com.norlato.state.UserSavedState;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.g.ApiTask;
import com.norlato.utils.SubscriptionUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;

public class SessionPreviewFragment extends BaseSessionPreviewFragment
{
    /**
     * Saved-state key that marks the favorite discovery prompt as shown; the prompt itself sets
     * it, and so does every successful favorite change.
     */
    private static final String FAVORITE_OVERLAY_KEY =
            "ApplicationState.SESSION_PREVIEW_FAVORITE_OVERLAY";
    private static final int STATUS_BAR_ANIMATION_DURATION = 1000;
    /**
     * Action and extras of the local broadcast sent after a favorite change, carrying the new
     * status and the session's template id.
     */
    public static final String ACTION_FAVORITE_STATUS_CHANGE =
            "ACTION_FAVORITE_STATUS_CHANGE";
    public static final String EXTRA_FAVORITE_STATUS = "EXTRA_FAVORITE_STATUS";
    public static final String EXTRA_SESSION_TEMPLATE_ID =
            "EXTRA_SESSION_TEMPLATE_ID";

    private static String logTag = SessionPreviewFragment.class.getName();

    protected SessionInfoView sessionInfoView;
    private View infoContainer;

    private ImageView headerImage;

    private FloatingActionButton actionButton;
    private View descriptionContainer;
    private TextView descriptionView;
    private View appbarShadow;
    private TextView titleView;

    private ProgressBar progressBar;
    private RecyclerView componentsView;
    private LoadingView componentsProgress;
    private Overlay favoriteOverlay;
    private SessionBackgroundLoader headerImageLoader;

    /**
     * Set from outside through setFavorite and again after each successful toggle, and read when
     * the menu is prepared.
     */
    private boolean favorite;
    /**
     * Holds the first non-null list from onComponentsReceived; later lists are ignored.
     */
    private List<SessionComponent> components;
    private ProgramPurchase purchase;

    /**
     * Re-reads the current purchase whenever the time pass changes, so toggleFavorite checks the
     * latest purchase rather than the one read in onStart.
     */
    private IntentReceiverBase timePassReceiver = new IntentReceiverBase()
    {
        @Override
        protected void onIntentReceived(Intent intent)
        {
            purchase = PurchaseManager.getInstance().getCurrentPurchase();
        }
    };

    public ProgramPurchase getPurchase()
    {
        return purchase;
    }

    public SessionPreviewFragment setPurchase(ProgramPurchase purchase)
    {
        this.purchase = purchase;
        return this;
    }

    public boolean isFavorite()
    {
        return favorite;
    }

    public SessionPreviewFragment setFavorite(boolean favorite)
    {
        this.favorite = favorite;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.f_program_session_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        headerImage = view.findViewById(R.id.session_preview_header_image);
        headerImageLoader = new SessionBackgroundLoader(headerImage);

        actionButton = view.findViewById(R.id.session_preview_action);
        appbarShadow = view.findViewById(R.id.session_preview_appbar_shadow);

        progressBar = view.findViewById(R.id.session_progress);
        infoContainer = view.findViewById(R.id.session_preview_info_container);
        sessionInfoView = view.findViewById(R.id.session_preview_info_view);

        componentsProgress = view.findViewById(R.id.session_preview_components_progress);
        // In portrait the loading view is told not to animate; in every orientation it shows the
        // loading-components text.
        if (componentsProgress != null)
        {
            if (isPortrait())
            {
                componentsProgress.setAnimate(false);
            }
            componentsProgress.setText(R.string.session_preview_loading_components);
        }

        titleView = view.findViewById(R.id.session_preview_title);
        if (isPortrait())
        {
            WindowUtils.setStatusBarTopMargin(titleView);
        }

        SessionComponentsAdapter adapter = new SessionComponentsAdapter();

        descriptionContainer = view.findViewById(R.id.session_preview_description_container);
        descriptionView = view.findViewById(R.id.session_preview_description);
        if (descriptionView != null && descriptionContainer != null)
        {
            if (getSession() != null && getSession().getDescription() != null)
            {
                descriptionView.setText(getSession().getDescription().getText());
            }
            else
            {
                descriptionView.setText(getString(R.string.session_preview_description));
            }

            // The line count needs the laid-out height and line height, so it is computed after
            // layout. The check skips it if the fragment has left in the meantime.
            ViewUtils.runWhenLaidOut(descriptionView, () ->
            {
                if (!isAdded() || isDetached())
                {
                    return;
                }

                int maxCollapsingHeight = getResources()
                        .getDimensionPixelOffset(R.dimen.header_section_maximum_collapsing_height);
                int sessionInfoHeight =
                        getResources().getDimensionPixelOffset(R.dimen.session_info_height);
                // Fits as many whole lines as the description's height allows, capped at the
                // collapsing header height minus the info block, less both views' vertical
                // padding. For example, height 300 against a cap of 400 - 150 gives 250; paddings
                // of 16+16 and 8+8 leave 202; with a line height of 40, integer division gives 5
                // lines.
                int maxLines = (Math.min(descriptionView.getHeight(), maxCollapsingHeight - sessionInfoHeight)
                                - (descriptionView.getPaddingTop() + descriptionView.getPaddingBottom())
                                - (descriptionContainer.getPaddingTop() + descriptionContainer.getPaddingBottom()))
                        / descriptionView.getLineHeight();
                descriptionView.setMaxLines(maxLines);
            });
        }

        // Analytics are sent only when the component, its move and the session are present, but
        // the move preview is launched on every tap.
        adapter.setOnItemClickListener(component ->
        {
            if (component != null && component.getMove() != null && getSession() != null)
            {
                new AnalyticsManager.ViewActionEvent("Session Preview - Move Preview - Tapped")
                        .put("session_id", getSession().getId())
                        .put("session_name", getSession().getName())
                        .put("move_id", component.getMove().getId())
                        .put("move_name", component.getMove().getName())
                        .send();
            }

            ComponentPreviewActivity.startMe(getContext(), getSession(), component);
        });
        componentsView = view.findViewById(R.id.session_preview_components_view);
        componentsView.setAdapter(adapter);

        // The progress bar fades in here, and hideProgressBar fades it out once reloadData reveals
        // the session.
        ViewAnimations.fadeIn(progressBar);
        // This only sizes the toolbar to the title. It adds nothing outside portrait or without a
        // title view.
        fitToolbarToTitle();

        // Sets the title early so it can be measured for the toolbar; showSessionInfo sets the
        // same text again.
        if (isPortrait() && titleView != null)
        {
            if (getSession() != null && getSession().isPersonalized())
            {
                titleView.setText(R.string.session_preview_personalized_session_title);
            }
            else
            {
                titleView.setText(R.string.session_preview_program_session_title);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Reads the purchase before registering the receiver so the fragment starts from the
        // current value. The receiver is unregistered in onStop, so changes made while stopped are
        // picked up at the next onStart.
        purchase = PurchaseManager.getInstance().getCurrentPurchase();
        timePassReceiver.registerLocal(new IntentFilter("TimePassManager.ACTION_TIME_PASS_CHANGED"));
    }

    @Override
    public void onStop()
    {
        super.onStop();

        timePassReceiver.unregisterLocal();
    }

    private void fitToolbarToTitle()
    {
        // Only portrait with a title view resizes the toolbar. Each call adds a new listener that
        // removes itself on its first layout pass, so the toolbar is resized once per call, both
        // from onViewCreated and from each onPrepareOptionsMenu.
        if (titleView != null && isPortrait())
        {
            // Expand toolbar height to fit the title
            titleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    titleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    if (!isAdded() || isDetached())
                    {
                        return;
                    }

                    int titleHeight = titleView.getMeasuredHeight();
                    int actionBarHeight =
                            getResources().getDimensionPixelOffset(R.dimen.action_bar_height);
                    int toolbarHeight =
                            getResources().getDimensionPixelOffset(R.dimen.extended_toolbar_height);
                    int extraSpace =
                            getResources().getDimensionPixelOffset(R.dimen.spacing_16);

                    ViewGroup.LayoutParams params = toolbar.getLayoutParams();
                    // A title taller than the action bar grows the toolbar by the overflow plus a
                    // spacing margin: title 120, action bar 56, toolbar 128 and spacing 16 give
                    // 120 - 56 + 128 + 16 = 208. A shorter title keeps the standard extended
                    // height.
                    if (titleHeight > actionBarHeight)
                    {
                        params.height = titleHeight - actionBarHeight + toolbarHeight + extraSpace;
                    }
                    else
                    {
                        params.height = toolbarHeight;
                    }
                    toolbar.setLayoutParams(params);
                }
            });
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (getSession() != null)
        {
            new AnalyticsManager.ViewActionEvent("Session Preview - Presented")
                    .put("session_id",
                            getSession().getId())
                    .put("session_name",
                            getSession().getName())
                    .send();

            // Google Play services availability is checked only in full-support mode. Any result
            // other than SUCCESS shows a dialog on that resume, and only the update-required case
            // gets a button that opens the Play Store page for Play services.
            if (AppStatePrefs.isFullSupport())
            {
                int googlePlayServicesError =
                        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
                if (googlePlayServicesError != ConnectionResult.SUCCESS)
                {
                    AlertDialogFragment.AlertBuilder alertBuilder = new HideableDialog.HideableDialogFactory()
                            .setTitle(GooglePlayErrors.getErrorTitle(getContext(), googlePlayServicesError))
                            .setMessage(GooglePlayErrors.getErrorMessage(getContext(),
                                    googlePlayServicesError,
                                    getString(R.string.cast_google_chromecast)));

                    if (googlePlayServicesError == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
                    {
                        alertBuilder
                                .setPositiveButton(R.string.common_google_play_services_update_button,
                                        (dialog, which) -> SubscriptionUtils.openPlayStore(getContext(),
                                                "com.google.android.gms"))
                                .setNegativeButton(R.string.cancel,
                                        new AlertDialogFragment.NoOpClickListener());
                    }

                    alertBuilder.build().show(getChildFragmentManager(), "TAG_CHROMECAST_ERROR");
                }
            }
        }
    }

    @Override
    public void reloadData()
    {
        super.reloadData();
        if (getSession() != null)
        {
            // In portrait the info is revealed only after the header image loader reports back,
            // and the callback does nothing if the fragment has left by then. Landscape reveals
            // the info at once. Nothing is revealed while there is no session.
            if (isPortrait())
            {
                headerImageLoader.bind(getSession(), () ->
                {
                    if (isAdded() && !isDetached())
                    {
                        hideProgressBar();
                        showSessionInfo();
                    }
                });
            }
            else
            {
                hideProgressBar();
                showSessionInfo();
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // The favorite item is updated before the superclass prepares the menu, and the toolbar is
        // fitted to the title again afterwards.
        updateFavoriteMenu(menu);
        super.onPrepareOptionsMenu(menu);

        fitToolbarToTitle();
    }

    private void updateFavoriteMenu(Menu menu)
    {
        MenuItem favoritesItem = menu.findItem(R.id.favorite);
        // The item is shown only when canFavorite allows it; its icon and title follow the current
        // favorite state.
        if (favoritesItem != null && canFavorite())
        {
            favoritesItem.setVisible(true)
                    .setIcon(isFavorite()
                                     ? R.drawable.ic_star : R.drawable.ic_star_outline)
                    .setTitle(isFavorite()
                                      ? R.string.favorites_menu_remove
                                      : R.string.favorites_menu_add)
                    .setShowAsAction(getSession() != null
                                             ? MenuItem.SHOW_AS_ACTION_IF_ROOM
                                             : MenuItem.SHOW_AS_ACTION_NEVER);

            scheduleFavoriteOverlay();
        }
    }

    private void scheduleFavoriteOverlay()
    {
        // Waits 600 ms so the menu item exists in the toolbar before it is used as the prompt's
        // anchor. It gives up if a prompt already exists, the fragment has left, or the item view
        // is missing, and it shows nothing once the saved key marks the intro as shown.
        ThreadRunner.postDelayed(() ->
        {
            if (favoriteOverlay != null || !isAdded() || isDetached() || toolbar == null)
            {
                return;
            }

            View anchor = toolbar.findViewById(R.id.favorite);
            if (anchor == null)
            {
                return;
            }

            if (!UserSavedState.isIntroShown(FAVORITE_OVERLAY_KEY))
            {
                favoriteOverlay = new PromptBuilder(anchor)
                        .setMessage(R.string.favorites_intro)
                        .setDescription(R.string.favorites_description)
                        .setSavedStateKey(FAVORITE_OVERLAY_KEY)
                        .setShowOnce()
                        .setTintIcon(true)
                        .setIconColorRes(R.color.teal)
                        .show();

                // When the favorite prompt was created, the media route provider's own overlay is
                // switched off.
                if (favoriteOverlay != null && getMediaRouteProvider() != null)
                {
                    getMediaRouteProvider().setShowOverlay(false);
                }

                new AnalyticsManager.ViewActionEvent("Workout Session - Favorite Discovery - Viewed")
                        .put("session_id", getTemplateId())
                        .put("audio_coaching", isAudioCoaching())
                        .send();
            }
        }, 600L);
    }

    @Override
    public void onComponentsReceived(List<SessionComponent> components)
    {
        super.onComponentsReceived(components);

        // Only the first non-null list is kept and shown; showComponents still waits for the info
        // fade to finish.
        if (this.components == null)
        {
            this.components = components;
            showComponents();
        }
    }

    protected final void hideProgressBar()
    {
        ViewAnimations.fadeOut(progressBar);
    }

    protected void showSessionInfo()
    {
        if (titleView != null)
        {
            if (getSession() != null && getSession().isPersonalized())
            {
                titleView.setText(R.string.session_preview_personalized_session_title);
            }
            else
            {
                titleView.setText(R.string.session_preview_program_session_title);
            }
        }

        if (getSession() != null)
        {
            sessionInfoView.setSession(getSession());
        }
        updateSessionViews();

        // Header image, toolbar, description, shadow, title and info container all fade in over
        // the same duration. The header uses an AlphaAnimation with fill-after so it stays visible
        // when the animation ends.
        final int duration = getResources().getInteger(R.integer.animation_duration);

        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(duration);
        fadeInAnimation.setFillAfter(true);

        if (headerImage != null)
        {
            headerImage.startAnimation(fadeInAnimation);
        }
        toolbar.animate().alpha(1.0f).setDuration(duration);
        if (descriptionContainer != null)
        {
            descriptionContainer.animate().alpha(1.0f).setDuration(duration);
        }
        if (appbarShadow != null)
        {
            appbarShadow.animate().alpha(1.0f).setDuration(duration);
        }
        if (titleView != null)
        {
            titleView.animate().alpha(1.0f).setDuration(duration);
        }

        // When the info container reaches full alpha, the action button fades in and springs to
        // full scale, then showComponents runs. Because the info container's alpha is now 1, the
        // list is shown if the components have already arrived.
        infoContainer.animate().alpha(1.0f).setDuration(duration).withEndAction(() ->
        {
            if (!isAdded() || isDetached())
            {
                return;
            }

            actionButton.animate().alpha(1.0f);
            actionButton.animate().scaleX(1.0f).scaleY(1.0f)
                    .setDuration(STATUS_BAR_ANIMATION_DURATION)
                    .setInterpolator(new SpringInterpolator(0.1f, 5, 15));

            showComponents();
        });
    }


    /**
     * Hook for subclasses to bind their own session views once the title and info are set.
     */
    protected void updateSessionViews()
    {
    }

    /**
     * Coaching (audio) sessions open no move previews.
     */
    protected boolean isCoachingMode()
    {
        return isAudioCoaching();
    }

    protected String getSessionId()
    {
        return getSession() != null ? getSession().getId() : null;
    }

    private void showComponents()
    {
        if (!isAdded() || isDetached())
        {
            return;
        }

        if (infoContainer.getAlpha() < 1.0f)
        {
            // Wait for the prerequisites animation to end
            return;
        }

        if (components != null)
        {
            // A list view already at full alpha is left alone, so later calls do not reset the
            // adapter or replay the entry animation. Clicks are disabled for audio coaching
            // sessions.
            if (componentsView.getAlpha() != 1.0f)
            {
                SessionComponentsAdapter adapter =
                        (SessionComponentsAdapter) componentsView.getAdapter();
                adapter.setComponents(components);
                adapter.setClickable(!isAudioCoaching());

                if (componentsProgress != null)
                {
                    componentsProgress.hide();
                }

                Animation animation = AnimationUtils.makeInChildBottomAnimation(getContext());
                animation.setInterpolator(new DecelerateInterpolator());
                animation.setAnimationListener(getComponentsAnimationListener());
                componentsView.startAnimation(animation);

                componentsView.animate().alpha(1.0f);
            }
        }
        else
        {
            // No components yet, so the loading view shows until onComponentsReceived calls back
            // here.
            if (componentsProgress != null)
            {
                componentsProgress.show();
            }
        }
    }

    /**
     * Returns null here; subclasses can supply a listener for the list's entry animation.
     */
    protected AnimationEndListener getComponentsAnimationListener()
    {
        return null;
    }

    protected final SessionBackgroundLoader getHeaderImageLoader()
    {
        return headerImageLoader;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.favorite:
                return toggleFavorite();

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private boolean toggleFavorite()
    {
        // Changing favorites needs a current purchase. Otherwise a go-premium dialog is shown,
        // with a body that depends on whether the user was adding or removing. The menu event is
        // consumed either way.
        if (getPurchase() != null && getPurchase().isCurrent())
        {
            if (isFavorite())
            {
                removeFavorite();
            }
            else
            {
                addFavorite();
            }
        }
        else
        {
            showGoPremiumDialog(isFavorite()
                                        ? R.string.favorites_go_premium_dialog_body_text_remove
                                        : R.string.favorites_go_premium_dialog_body_text_add);
        }
        return true;
    }

    private void showGoPremiumDialog(int body)
    {
        final String message = getString(body);
        // Showing the dialog and tapping its positive button both send analytics with the same
        // message text; the positive button opens the unlock-premium screen for a result.
        new AlertDialogFragment.AlertBuilder()
                .setTitleId(R.string.favorites_go_premium_dialog_title)
                .setMessage(message)
                .setPositiveButton(R.string.favorites_go_premium_dialog_positive_button,
                        (dialog, which) ->
                        {
                            new AnalyticsManager.ViewActionEvent(
                                    "Workout Session - Get Premium - Tapped")
                                    .put("session_id",
                                            getTemplateId())
                                    .put("audio_coaching",
                                            isAudioCoaching())
                                    .put("message", message)
                                    .send();
                            startActivityForResult(
                                    new Intent(getActivity(), UnlockPremiumActivity.class),
                                    1001);
                        })
                .setNegativeButton(R.string.favorites_go_premium_dialog_negative_button,
                        (dialog, which) -> dialog.dismiss())
                .setCancelable(true)
                .build()
                .show(getFragmentManager(), "FavoriteDialog");

        new AnalyticsManager.ViewActionEvent("Workout Session - Get Premium - Viewed")
                .put("session_id", getTemplateId())
                .put("audio_coaching", isAudioCoaching())
                .put("message", message)
                .send();
    }

    private void addFavorite()
    {
        // Adding runs RestorePurchaseTask and removing runs ConsumePurchaseTask, both keyed by the
        // template id and sharing one callback that differs only in the favorite flag.
        getTasks().execute(new ApiTask.RestorePurchaseTask(getTemplateId()),
                createFavoriteCallback(true));
    }

    private void removeFavorite()
    {
        getTasks().execute(new ApiTask.ConsumePurchaseTask(getTemplateId()),
                createFavoriteCallback(false));
    }

    /**
     * On success the discovery prompt is marked shown and the local state is updated. Invalidating
     * the options menu makes onPrepareOptionsMenu redraw the star. On failure the state and menu
     * stay unchanged and the error is reported.
     */
    private <T> TaskListener<T> createFavoriteCallback(final boolean favorite)
    {
        return new TaskListener<T>()
        {
            @Override
            protected void onSuccess(T result)
            {
                UserSavedState.setIntroShown(FAVORITE_OVERLAY_KEY);
                setFavorite(favorite);
                if (getActivity() != null)
                {
                    getActivity().invalidateOptionsMenu();
                }

                BroadcastHelper.sendLocalBroadcast(
                        new Intent(ACTION_FAVORITE_STATUS_CHANGE)
                                .putExtra(EXTRA_FAVORITE_STATUS, favorite)
                                .putExtra(EXTRA_SESSION_TEMPLATE_ID,
                                        getTemplateId()));
                new AnalyticsManager.ViewActionEvent("Workout Session - Favorite - Tapped")
                        .put("session_id", getTemplateId())
                        .put("audio_coaching", isAudioCoaching())
                        .put("favorite", favorite)
                        .send();
            }

            @Override
            protected void onFailure(Exception ex)
            {
                showError(ex);
            }
        };
    }

    /**
     * Favoriting is offered only when the session has a template id, which also means a session is
     * set.
     */
    protected boolean canFavorite()
    {
        return getTemplateId() != null;
    }

    protected String getTemplateId()
    {
        return getSession() != null ? getSession().getTemplateId() : null;
    }

    protected boolean isAudioCoaching()
    {
        return getSession() != null && getSession().isAudioCoaching();
    }

    /**
     * Logs the exception and shows a short toast with a message derived from it.
     */
    private void showError(Exception ex)
    {
        Logger.error(logTag, ex);
        Toast.makeText(getContext(), ErrorMessages.getErrorMessage(getContext(), ex),
                Toast.LENGTH_SHORT).show();
    }
}

/*
 * Shows the details of one program and lets the user start it, switch to it or buy access to it.
 * Loading runs as a chain: reloadData fetches the user's purchase, loadProgram then fetches the
 * user's current program, and bindProgram fills the views. bindProgram picks the bottom action
 * from three facts: whether this program is current, whether it is paid with no purchase, and
 * whether any program is current. Paid programs show a child PurchasesFragment whose callbacks
 * reveal the list and reload once a purchase completes. Choosing the program calls
 * ProgramManager.loadProgram and then navigates to the parent path or to home.
 */
package com.norlato.pt.ui.programs.details;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.program.Program;
import com.norlato.api.domain.program.UserProgram;
import com.norlato.api.domain.purchase.ProgramPurchase;
import com.norlato.core.network.NetworkUtils;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.core.ui.ProgressDialogFragment;
import com.norlato.core.ui.TextViewUtils;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.core.ui.ViewUtils;
import com.norlato.core.ui.WindowUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.common.ErrorView;
import com.norlato.pt.ui.programs.ProgramType;
import com.norlato.pt.ui.purchases.PurchasesFragment;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.state.ProgramManager;
import com.norlato.state.PurchaseManager;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.Objects;

public class ProgramDetailsFragment extends BaseFragment implements PurchasesFragment.PurchasesListener {

    /**
     * PROGRAM holds the Program parcel forwarded by ProgramDetailsActivity; PARENT_PATH holds a
     * Uri whose path decides where changeProgram navigates.
     */
    private static final String PROGRAM                = "PROGRAM";
    private static final String PARENT_PATH            = "PARENT_PATH";
    /**
     * Used both to find a restored child in onCreate and to avoid adding a second one in
     * showPurchases.
     */
    private static final String TAG_PURCHASES_FRAGMENT = "TAG_PURCHASES_FRAGMENT";

    /**
     * Path of the parent Uri; when null or empty, a program change sends the user home.
     */
    private String           parentPath;

    private Program          program;
    /**
     * The user's active program as returned by ProgramManager; null means none is active, which
     * picks the "select" wording over "switch".
     */
    private Program          currentProgram;
    /**
     * Null means no purchase was returned, which together with program.isPaid() makes the purchase
     * list appear.
     */
    private ProgramPurchase  purchase;

    private View             infoPanel;
    private View             bottomPanel;
    private View             currentIndicator;
    private TextView         sessionsText;
    private TextView         durationText;
    private TextView         descriptionText;
    private TextView         titleText;
    private Button           selectButton;
    private View             selectButtonShadow;
    private TextView         featuresText;
    private View             featuresContainerLayout;
    private ViewGroup        featuresContainer;
    private ViewGroup        productsList;
    private ImageView        placeholderImage;
    private ProgressBar      loadingBar;
    private ErrorView        errorView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        if (args != null) {
            if (args.containsKey(PROGRAM)) {
                program = args.getParcelable(PROGRAM);
            }
            if (args.containsKey(PARENT_PATH)) {
                final Uri uri = args.getParcelable(PARENT_PATH);
                if (uri != null) {
                    parentPath = uri.getPath();
                }
            }
        }
        // A PurchasesFragment restored by the child fragment manager is given this fragment as its
        // listener again, because showPurchases sets the listener only on instances it creates.
        Fragment fragment = getChildFragmentManager().findFragmentByTag(TAG_PURCHASES_FRAGMENT);
        if( fragment != null ) {
            ((PurchasesFragment)fragment).setListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_program_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // setupToolbar and bindViews run before super.onViewCreated, so the view fields that
        // reloadData uses, errorView and loadingBar among them, are already assigned.
        setupToolbar(view);
        bindViews(view);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void onViewReady(View view) {
        // Each time the view is ready, the whole purchase-then-program chain runs again.
        reloadData();
    }

    private void bindViews(View view) {
        infoPanel = view.findViewById(R.id.program_details_info_panel);
        bottomPanel = view.findViewById(R.id.program_details_bottom_panel);
        currentIndicator = view.findViewById(R.id.program_details_current_indicator);
        sessionsText = view.findViewById(R.id.program_details_sessions);
        durationText = view.findViewById(R.id.program_details_duration);
        titleText = view.findViewById(R.id.program_details_title);
        descriptionText = view.findViewById(R.id.program_details_description);
        selectButton = view.findViewById(R.id.program_details_select_button);
        selectButtonShadow = view.findViewById(R.id.program_details_select_button_shadow);
        featuresContainerLayout = view.findViewById(R.id.program_details_features_container_layout);
        featuresContainer = view.findViewById(R.id.program_details_features_container);
        featuresText = view.findViewById(R.id.program_details_features_text);
        productsList = view.findViewById(R.id.program_details_products_list);
        loadingBar = view.findViewById(R.id.loading_progress_bar);
        errorView = view.findViewById(R.id.program_details_error);
        // The target set here is released in onDestroyView.
        errorView.setTarget(this);
        placeholderImage = view.findViewById(R.id.placeholder);
        TextViewUtils.compensateFontScale(getContext(), sessionsText, durationText);
    }

    private void setupToolbar(View view) {
        final Toolbar toolbar = view.findViewById(R.id.program_details_toolbar);
        if (toolbar != null) {
            // Top padding equal to the status bar height keeps the toolbar content below the
            // status bar.
            toolbar.setPadding(0, WindowUtils.getStatusBarHeight(), 0, 0);
            final NorlaToActivity activity = getNorlaToActivity();
            activity.setSupportActionBar(toolbar);
            final ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(program.getName());
            }
        }
    }

    @Override
    public void reloadData() {
        super.reloadData();

        // hide an old error view and show a progress bar to indicate loading
        errorView.hideDelayed(getResources().getInteger(R.integer.fs_core_reveal_duration));
        ViewAnimations.fadeIn(loadingBar);

        // The purchase is fetched first and the program second: bindProgram needs both purchase
        // and currentProgram, so loadProgram starts only from onPurchaseLoaded.
        PurchaseManager.getInstance().fetchPurchase(new PurchaseManager.PurchaseListener() {
            @Override
            public void onPurchaseLoaded(final ProgramPurchase purchase) {
                // purchase is stored before the isAdded check, so the value is kept even when the
                // callback arrives after the fragment has left its activity; nothing else runs in
                // that case.
                ProgramDetailsFragment.this.purchase = purchase;
                if (!isAdded() || isDetached()) {
                    return;
                }

                loadProgram();
            }

            @Override
            public void onPurchaseError(Exception error) {
                if (!isAdded() || isDetached()) {
                    return;
                }

                // NETWORK_ERROR when the device is connected, OFFLINE otherwise; the error view
                // appears after the reveal duration.
                ProgramDetailsFragment.this.errorView.setMode(NetworkUtils.isConnected() ?
                        ErrorView.Mode.NETWORK_ERROR: ErrorView.Mode.OFFLINE);
                ProgramDetailsFragment.this.errorView.showDelayed(getResources().getInteger(R.integer.fs_core_reveal_duration));
            }
        });
    }

    private void loadProgram() {
        ProgramManager.getInstance().refreshProgram(new ProgramManager.Listener() {
            @Override
            public void onSuccess(UserProgram userProgram) {
                // A null UserProgram leaves currentProgram unchanged, which on the first load
                // means no active program.
                if (userProgram != null) {
                    currentProgram = userProgram.getProgram();
                }

                if (!isAdded() || isDetached()) {
                    return;
                }

                bindProgram();
                ViewAnimations.fadeOut(loadingBar);
            }

            @Override
            public void onError(Exception reason) {
                if (!isAdded() || isDetached()) {
                    return;
                }

                ProgramDetailsFragment.this.errorView.setMode(NetworkUtils.isConnected() ?
                        ErrorView.Mode.NETWORK_ERROR: ErrorView.Mode.OFFLINE);
                ProgramDetailsFragment.this.errorView.showDelayed(getResources().getInteger(R.integer.fs_core_reveal_duration));
            }
        });
    }

    private void bindProgram() {
        // Without a program nothing is bound.
        if (program == null) {
            return;
        }

        // Objects.equals uses Program.equals and is false whenever currentProgram is null.
        final boolean isCurrentProgram = Objects.equals(program, currentProgram);

        if (currentIndicator != null) {
            currentIndicator.setVisibility(isCurrentProgram ? View.VISIBLE : View.GONE);
        }

        if (sessionsText != null) {
            sessionsText.setText(
                getString(R.string.program_details_sessions_format, program.getSessionsPerWeek())
            );
        }

        if (durationText != null) {
            durationText.setText(
                getString(R.string.program_details_duration_format, program.getMinMinutes(), program.getMaxMinutes())
            );
        }

        if (descriptionText != null) {
            descriptionText.setText(program.getDescription());
        }

        if (titleText != null) {
            titleText.setText(program.getHeadline());
        }

        // Any non-null purchase unlocks a paid program here, and a free program never needs one;
        // for example, a paid program with a null purchase gives true.
        boolean needToPurchase = (purchase == null && program.isPaid());

        if (featuresContainer != null) {
            if (needToPurchase) {
                if (featuresText != null) {
                    featuresText.setText(getString(R.string.program_details_features_header_format,
                                                   program.getName(), getString(R.string.norlato_premium)));
                }

                final String[] features = getResources().getStringArray(R.array.program_details_premium_features);
                final LayoutInflater inflater = LayoutInflater.from(getActivity());

                // Adds one row per string in the premium features array, each with a check icon on
                // its left and the body text style.
                for (String feature : features) {
                    final TextView view = (TextView) inflater.inflate(R.layout.v_program_feature, featuresContainer, false);
                    view.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.icon_premium_check), null, null, null);
                    view.setText(feature);
                    TextViewCompat.setTextAppearance(view, R.style.NorlaTo_TextAppearance_Body2_Dark2);
                    featuresContainer.addView(view);
                }
            } else {
                // A free or already purchased program hides the whole features block, header
                // included.
                featuresContainerLayout.setVisibility(View.GONE);
            }
        }

        // Examples: a paid program with no purchase while another is current shows the purchase
        // list; a free program with no current program shows "select"; the same free program while
        // another is current shows "switch"; the current program hides the bottom panel.
        if (!isCurrentProgram) {
            if (needToPurchase) {
                showPurchases();
            } else if (currentProgram == null) {
                setupSelectButton(getString(R.string.program_details_select, program.getName()));
                if (bottomPanel != null) {
                    setBottomPanelVisible(true);
                }
            } else {
                setupSelectButton(getString(R.string.program_details_switch, program.getName()));
                if (bottomPanel != null) {
                    setBottomPanelVisible(true);
                }
            }
        } else {
            setBottomPanelVisible(false);
        }

        if (placeholderImage != null) {
            // The background resource comes from the ProgramType whose id equals the program's id,
            // and Picasso loads that drawable resource into the placeholder.
            Picasso.get().load(ProgramType.fromId(program.getId()).getBackground()).into(placeholderImage);
        }

        if (infoPanel != null) {
            // The info panel slides in from the bottom with deceleration, and its alpha is set to
            // 1 so it is visible as the animation starts.
            final Animation animation = AnimationUtils.makeInChildBottomAnimation(getActivity());
            animation.setInterpolator(new DecelerateInterpolator());
            infoPanel.startAnimation(animation);
            infoPanel.setAlpha(1f);
        }
    }

    private void setupSelectButton(final String selectTitle) {
        if (selectButton != null) {
            // The purchase list and the select button share the bottom area, so the list is hidden
            // whenever the button is shown.
            productsList.setVisibility(View.GONE);
            selectButton.setText(selectTitle);
            selectButton.setVisibility(View.VISIBLE);
            selectButtonShadow.setVisibility(View.VISIBLE);
            selectButton.setOnClickListener(v -> {
                new AnalyticsManager.ViewActionEvent("Program Details - Select - Tapped")
                        .put("program_id", program.getId())
                        .put("program_name", program.getName())
                        .send();
                // With no active program the change happens at once; otherwise a confirmation
                // dialog asks first, and cancelling only logs an analytics event.
                if (currentProgram == null) {
                    this.changeProgram();
                } else {
                    AlertDialogFragment.AlertBuilder builder = new AlertDialogFragment.AlertBuilder();
                    builder.setTitleId(R.string.program_details_select_dialog_title);
                    builder.setMessageId(R.string.program_details_select_dialog_message);
                    builder.setPositiveButton(R.string.program_details_select_dialog_switch,
                                              (dialog, which) -> this.changeProgram());
                    builder.setNegativeButton(R.string.cancel,
                                              (dialog, which) -> {
                        AnalyticsManager.getInstance().track("Program Change Confirm - Canceled", Collections.singletonMap("program_id", program.getId()));
                    });
                    builder.build().show(getChildFragmentManager(), "ProgramDetailsFragment.CONFIRM_SELECTION_DIALOG");
                }
            });
            setBottomPanelVisible(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the target that bindViews set on the error view.
        errorView.clearTarget();
    }

    private void showPurchases() {
        if (selectButton != null && productsList != null) {
            final Fragment fragment = getChildFragmentManager().findFragmentByTag(TAG_PURCHASES_FRAGMENT);
            // A new child is created when none is found by the tag or the one found is not
            // attached; an attached one is kept, so repeated binds reuse it, and its list is made
            // visible in onPurchasesReady.
            final boolean createFragment = fragment == null || !fragment.isAdded() || fragment.isDetached();
            if (createFragment) {
                PurchasesFragment purchasesFragment = new PurchasesFragment();
                purchasesFragment.setListener(this);
                final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.program_details_products_list, purchasesFragment, TAG_PURCHASES_FRAGMENT);
                transaction.commit();
            }

            // While purchases are offered, the select button and its shadow are hidden.
            selectButton.setVisibility(View.GONE);
            selectButtonShadow.setVisibility(View.GONE);
        }
    }

    private void setBottomPanelVisible(boolean visible) {
        if (infoPanel != null && bottomPanel != null) {
            // Visibility changes at once and only showing is animated; that step waits for layout
            // because bottomPanel.getHeight() is 0 until the panel has been measured.
            bottomPanel.setVisibility(visible ? View.VISIBLE : View.GONE);

            ViewUtils.runWhenLaidOut(bottomPanel, () -> {
                if (visible) {
                    ViewAnimations.slideIn(bottomPanel, getResources().getInteger(R.integer.animation_duration));
                    // Animates infoPanel's padding using the bottom panel's measured height, over
                    // the same duration as the slide-in.
                    ViewAnimations.createPaddingAnimator(infoPanel, bottomPanel.getHeight(),
                            getResources().getInteger(R.integer.animation_duration)).start();
                }
            });
        }
    }

    private void changeProgram() {
        // Sent here for both the direct path and the confirmed-dialog path, since both call this
        // method.
        AnalyticsManager.getInstance().track("Program Change Confirm - Accepted", Collections.singletonMap("program_id", program.getId()));
        ProgressDialogFragment.showProgress(getActivity());
        this.errorView.hide();

        ProgramManager.getInstance().loadProgram(program.getId(), new ProgramManager.Listener() {
            @Override
            public void onSuccess(UserProgram userProgram) {
                ProgressDialogFragment.hideProgress(getActivity());
                // Returns to the parent only when it is the settings path, that is, when the app
                // root plus parentPath without its trailing slash equals AppPaths.getSettings(),
                // so paths differing only by a trailing slash match alike; every other case opens
                // home in a new task with the back stack cleared.
                if (!TextUtils.isEmpty(parentPath) && Objects.equals(AppPaths.getSettings(),
                        AppPaths.getAppRoot() + AppPaths.stripTrailingSlash(parentPath))) {
                    AppPathNavigator.openPath(getActivity(), AppPaths.getAppRoot() + parentPath);
                } else {
                    AppPathNavigator.openPathWithFlags(getActivity(), AppPaths.getHome(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
            }

            @Override
            public void onError(Exception reason) {
                ProgressDialogFragment.hideProgress(getActivity());

                // Offline failures show the error view and hide the bottom panel; failures while
                // connected show the error message as a short toast and leave the screen as it is.
                if (!NetworkUtils.isConnected()) {
                    ErrorMessages.showErrorView(ProgramDetailsFragment.this.errorView, reason);
                    setBottomPanelVisible(false);
                } else {
                    Toast.makeText(getActivity(), ErrorMessages.getErrorMessage(getActivity(), reason), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onPurchasesReady() {
        // Called by the child PurchasesFragment once its products are ready to show.
        if (!isAdded() || isDetached()) {
            return;
        }

        productsList.setVisibility(View.VISIBLE);
        setBottomPanelVisible(true);

        // The slide-in and padding wait for layout, since purchases_container inside the list has
        // a height of 0 until then.
        ViewUtils.runWhenLaidOut(productsList, () -> {
            ViewAnimations.slideIn(productsList, getResources().getInteger(R.integer.animation_duration));
            ViewAnimations.createPaddingAnimator(infoPanel,
                    productsList.findViewById(R.id.purchases_container).getHeight(),
                    getResources().getInteger(R.integer.animation_duration)).start();
        });
    }

    @Override
    public void onPurchaseCompleted() {
        if (!isAdded() || isDetached()) {
            return;
        }

        // A completed purchase reruns the whole chain; with a purchase now loaded, needToPurchase
        // is false and the select or switch button replaces the list.
        reloadData();
    }
}

/*
 * Service row for Google Fit: a logo plus a switch whose state mirrors GoogleFitManager's
 * connection. While attached to a window, the view is registered as a manager listener. Each
 * connection event flips the switch with toggleSilently, so these syncs never reach the
 * checked-change listener set by a caller. Instances are built in code through create.
 */
package com.norlato.pt.ui.settings.services;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norlato.credentials.GoogleFitManager;
import com.norlato.pt.R;
import com.norlato.pt.ui.settings.common.SimpleSwitchSettingView;
import com.squareup.picasso.Picasso;

public final class GoogleFitSettingView extends RelativeLayout implements GoogleFitManager.GoogleFitListener {

    protected ImageView logoView;
    protected SimpleSwitchSettingView switchView;

    public GoogleFitSettingView(Context context) {
        super(context);
        inflateLayout();
    }

    protected void inflateLayout() {
        inflate(getContext(), R.layout.v_service_setting, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        logoView = findViewById(R.id.image_view);
        switchView = findViewById(R.id.setting_switch);

        Picasso.get()
               .load(R.drawable.google_fit_logo)
               .into(logoView);

        switchView.setTitle(R.string.services_settings_google_fit);
        // Runs before create returns, and so before any caller listener is set, which means the
        // initial state is not reported.
        switchView.setValue(GoogleFitManager.getInstance().isConnected());
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        switchView.setOnCheckedChangeListener(listener);
    }

    /**
     * The framework does not call onFinishInflate on a view built with its constructor. create
     * calls it so the children are found and the logo, title and initial state are set.
     */
    public static GoogleFitSettingView create(Context context) {
        GoogleFitSettingView view = new GoogleFitSettingView(context);
        view.onFinishInflate();
        return view;
    }

    /* GoogleFitListener Events */

    @Override
    public void onConnected() {
        if (!switchView.getValue()) {
            switchView.toggleSilently();
        }
    }

    @Override
    public void onConnectionFailed() {
        // Re-aligns the switch with the manager's current state. For example, a switch that is on
        // while the manager is not connected is turned off.
        if (switchView.getValue() != GoogleFitManager.getInstance().isConnected()) {
            switchView.toggleSilently();
        }
    }

    @Override
    public void onDisconnected() {
        if (switchView.getValue()) {
            switchView.toggleSilently();
        }
    }

    /* Lifecycle */

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Paired with removeListener on detach, so events only arrive while the view is attached.
        GoogleFitManager.getInstance().addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        GoogleFitManager.getInstance().removeListener(this);
    }

    /* Helper methods */

    public void syncConnected(boolean isConnected) {
        // Makes the switch equal to isConnected.
        if (isConnected != switchView.getValue()) {
            switchView.toggleSilently();
        }
    }

    public void syncDisconnected(boolean isConnected) {
        // Leaves the switch at the opposite of isConnected. For example, true with the switch on
        // turns it off.
        if (isConnected == switchView.getValue()) {
            switchView.toggleSilently();
        }
    }

}

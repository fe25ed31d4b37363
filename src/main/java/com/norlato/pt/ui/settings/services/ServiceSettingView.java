/*
 * Row for one linked service, showing its icon, its name and its connection state in a switch. A
 * tap on the row clicks the inner switch row, whose own click handler toggles the switch, and that
 * change reaches the ServiceSwitchListener together with this view. setService and setConnected
 * align the state through toggleSilently, so loading data does not report a switch.
 */
package com.norlato.pt.ui.settings.services;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norlato.api.domain.auth.Service;
import com.norlato.pt.R;
import com.norlato.pt.ui.settings.common.SimpleSwitchSettingView;
import com.squareup.picasso.Picasso;

public class ServiceSettingView extends RelativeLayout {

    private ImageView logoView;
    private SimpleSwitchSettingView switchView;
    private ServiceSwitchListener listener;

    public ServiceSettingView(Context context) {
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
        // Installed once here. setOnCheckedChangeListener on this class only replaces the
        // ServiceSwitchListener that this lambda reads.
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (listener != null) {
                listener.onSwitched(this, isChecked);
            }
        });

        setAddStatesFromChildren(true);
        setOnClickListener(v -> {
            if (switchView != null) {
                switchView.performClick();
            }
        });
    }

    public void setService(Service service) {
        if (service != null) {
            Picasso.get().load(service.getIconUrl()).into(logoView);
            switchView.setTitle(service.getName());
            setConnected(service.isConnected());
            // Because of operator precedence, the condition is (not unlinkable and connected). A
            // connected service that cannot be unlinked gets a disabled switch, and every other
            // case gets an enabled one.
            switchView.setEnabled((!service.isUnlinkable()) && service.isConnected() ? false : true);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        switchView.setEnabled(enabled);
    }

    public void setOnCheckedChangeListener(ServiceSwitchListener listener) {
        this.listener = listener;
    }

    public void setConnected(boolean connected) {
        // Uses toggleSilently, so the ServiceSwitchListener is not told about this change.
        if (switchView.getValue() != connected) {
            switchView.toggleSilently();
        }
    }

    /**
     * onFinishInflate is called explicitly because building the view in code does not trigger it.
     */
    public static ServiceSettingView create(Context context) {
        ServiceSettingView view = new ServiceSettingView(context);
        view.onFinishInflate();
        return view;
    }

    public interface ServiceSwitchListener {
        void onSwitched(ServiceSettingView view, boolean switchedOn);
    }

}

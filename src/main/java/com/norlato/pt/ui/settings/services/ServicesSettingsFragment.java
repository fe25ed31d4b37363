/*
 * Shows the list of connectable services from ServiceCatalog, with a Google Fit row added, and
 * lets the user connect or disconnect each one. When the view is created and on every resume,
 * loadServices reads the catalog's list, inserts the Google Fit entry, sets a fresh adapter and
 * fixes the list's height to fit every row. Turning a service switch on checks the network and
 * WebView, stores the service in connectingService and starts a ServiceConnector flow. The result
 * comes back through onActivityResult, or through handleAppPath for a deep link, and reaches the
 * shared ServiceAuthCallback, which refetches or reloads the list. The Google Fit row uses
 * GoogleFitManager and its own dialog instead.
 */
package com.norlato.pt.ui.settings.services;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.auth.Service;
import com.norlato.auth.ServiceConnector;
import com.norlato.core.exception.CancellationException;
import com.norlato.core.network.NetworkUtils;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.credentials.GooglePlayErrors;
import com.norlato.credentials.GoogleFitManager;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.common.SnackbarHelper;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.pt.ui.utils.WebViewUtils;
import com.norlato.state.ServiceCatalog;

import java.util.List;
import java.util.Objects;

public final class ServicesSettingsFragment extends BaseFragment {
    /**
     * Bundle key that carries connectingService across fragment recreation, so a connection
     * started before recreation can still receive its result.
     */
    private static final String CURRENT_CONNECTING_SERVICE = "currentConnectingService";
    private static final String DIALOG_FRAGMENT_TAG = "ServicesSettingsFragment.DIALOG_FRAGMENT_TAG";
    /**
     * Tag used both to add the Google Fit connect dialog and, in loadServices, to test whether
     * that dialog is already showing.
     */
    private static final String GOOGLE_FIT_DIALOG_TAG = "ServicesSettingsFragment.GOOGLE_FIT_DIALOG_TAG";
    private static final String TAG = "ServicesSettings";
    /**
     * One instance serves catalog fetches, connector results and disconnects. onDestroy sets it to
     * null, and ensureCallback creates it again in onCreate.
     */
    private ServiceAuthCallback callback = new ServiceAuthCallback();
    /**
     * Service whose connect flow is running. It is set when its switch is turned on and cleared in
     * onActivityResult once the result has been handed to its connector.
     */
    private Service connectingService;
    private ListView listView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.f_services_settings, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be assigned before loadServices, because populateServices sets the adapter on this
        // view.
        listView = view.findViewById(R.id.list);
        loadServices();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates the callback again if an earlier onDestroy on this instance set it to null.
        ensureCallback();
        if (null != savedInstanceState) {
            // Restores the pending service so that a result arriving after recreation is still
            // routed to its connector.
            connectingService = savedInstanceState.getParcelable(CURRENT_CONNECTING_SERVICE);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(CURRENT_CONNECTING_SERVICE, connectingService);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadServices();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        callback = null;
    }

    @Override
    public void reloadData() {
        super.reloadData();
        // The fetch reports back to ServiceAuthCallback, whose onSuccess and onError both call
        // loadServices to redraw the list.
        final ServiceCatalog catalog = ServiceCatalog.getInstance();
        catalog.fetchServices(callback);
    }

    private void ensureCallback() {
        if (null == callback)
            callback = new ServiceAuthCallback();
    }

    /**
     * Handles a deep link only when its path starts with the auth-callback path. It turns the link
     * into the same Intent extras a connector activity would return. For example, a link ending in
     * "/fitbit?code=abc" gives service key "fitbit" and auth code "abc".
     */
    public void handleAppPath(final String title2) {
        final String authCallbackPath = Uri.parse(AppPaths.getAuthCallback()).getPath();
        if (!TextUtils.isEmpty(title2) && title2.startsWith(authCallbackPath)) {
            // Handle deeplink
            final Intent intent = new Intent();
            final Uri uri = Uri.parse(title2);
            intent.putExtra("ServiceConnector.AUTH_CODE", uri.getQueryParameter("code"));
            intent.putExtra("ServiceConnector.SERVICE_KEY", uri.getLastPathSegment());
            // Request code 999 with RESULT_OK imitates a finished activity. This does nothing
            // unless connectingService was set when the flow started.
            onActivityResult(999, Activity.RESULT_OK, intent);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result that arrives with no pending service is ignored. Clearing the service
        // afterwards means a second result from the same flow is not handled.
        if (null != connectingService) {
            ServiceConnector.create(connectingService).handlePathResult(requestCode, resultCode, data, callback);
            connectingService = null;
        }
    }

    void loadServices() {
        // Guards the method because async callbacks and dialog listeners call it, and they may
        // fire when the fragment is not attached.
        if (isAdded() && !isDetached()) {
            final List<Service> servicesList = ServiceCatalog.getInstance().getServices();

            populateServices(servicesList);

            // Reconnects Google Fit only when it is disconnected and the connect dialog is not on
            // screen, so a retry does not start while the user is in that dialog.
            if (!GoogleFitManager.getInstance().isConnected() && !FragmentUtils.contains(this.getFragmentManager(), GOOGLE_FIT_DIALOG_TAG)) {
                GoogleFitManager.getInstance().reconnect();
            }
        }
    }

    /**
     * Adds one Google Fit entry to the given list in place: right after the first entry whose key,
     * lowercased, is "facebook", or at the end if there is no such entry. Before adding, it checks
     * only the neighbouring slot for an existing "googlefit" key.
     */
    private void populateServices(List<Service> servicesList) {
        final Service googleFit = new Service("googlefit");
        int position = -1;
        for (int index = 0; index < servicesList.size(); index++) {
            Service service = servicesList.get(index);
            // Keys are compared case-insensitively here, so "Facebook" also matches. A null key is
            // skipped rather than lowercased.
            if (service.getKey() != null && Objects.equals(service.getKey().toLowerCase(), "facebook")) {
                position = index;
                break;
            }
        }
        // With an empty list, Google Fit becomes the only row.
        if (servicesList.size() == 0) {
            servicesList.add(googleFit);
        } else if (position == -1 && !Objects.equals(servicesList.get(servicesList.size() - 1).getKey(), "googlefit")) {
            servicesList.add(googleFit);
        } else if (position == servicesList.size() - 1) {
            servicesList.add(googleFit);
        } else if (position != -1 && position + 1 < servicesList.size() && !Objects.equals(servicesList.get(position + 1).getKey(), "googlefit")) {
            servicesList.add(position + 1, googleFit);
        }

        // A new adapter is built on every load, so every row is created and bound again from the
        // current list.
        listView.setAdapter(new ServicesAdapter(servicesList));
        setListHeight(listView);
    }

    // Sizes the list to the summed height of its items and dividers
    private void setListHeight(ListView list) {
        ListAdapter adapter = list.getAdapter();
        if (null == adapter)
            return;
        int totalItemsHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built with a null convertView, which also runs the adapter's binding.
            // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports its
            // natural height.
            View listItem = adapter.getView(i, null, list);
            listItem.measure(0, 0);
            totalItemsHeight += listItem.getMeasuredHeight();
        }
        final ViewGroup.LayoutParams params = list.getLayoutParams();
        // There are count minus one dividers between rows. For example, three rows of 100px with
        // 2px dividers give 300 + 2 × 2 = 304px.
        params.height = totalItemsHeight + (list.getDividerHeight() * (adapter.getCount() - 1));
        list.setLayoutParams(params);
        list.requestLayout();
    }

    /**
     * Uses two view types so a recycled view is always of the same row class as the item it is
     * reused for.
     */
    private final class ServicesAdapter extends BaseAdapter {
        /**
         * View type values must stay within 0 to getViewTypeCount() - 1, which is why they are 1
         * and 0.
         */
        private int googleFitViewType = 1;
        private int serviceViewType = 0;
        private List<Service> services;

        public ServicesAdapter(final List<Service> services) {
            this.services = services;
        }

        @Override
        public int getCount() {
            return services.size();
        }

        @Override
        public Object getItem(int position) {
            return services.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Matches the key "googlefit" exactly and case-sensitively, unlike the Facebook lookup
            // in populateServices.
            return Objects.equals(services.get(position).getKey(), "googlefit") ? googleFitViewType : serviceViewType;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Recycled Google Fit rows get their switch listener bound again here. Recycled
            // service rows are bound further down.
            if (null != convertView) {
                if (getItemViewType(position) == googleFitViewType) {
                    final GoogleFitSettingView googleFitSettingView = (GoogleFitSettingView)convertView;
                    bindGoogleFitSwitch(googleFitSettingView);
                } else {
                    final ServiceSettingView serviceSettingView = (ServiceSettingView)convertView;
                }
            } else {
                if (getItemViewType(position) == googleFitViewType) {
                    final GoogleFitSettingView googleFitSettingView = GoogleFitSettingView.create(getActivity());
                    bindGoogleFitSwitch(googleFitSettingView);
                    convertView = googleFitSettingView;
                } else {
                    final ServiceSettingView serviceSettingView = ServiceSettingView.create(getActivity());
                    convertView = serviceSettingView;
                }
            }

            final Service service = services.get(position);
            // A service row receives its data and switch listener only while the fragment is
            // resumed. Rows built earlier, such as during onViewCreated, are bound on the reload
            // that onResume triggers.
            if (getItemViewType(position) == serviceViewType && isResumed() && convertView instanceof ServiceSettingView) {
                final ServiceSettingView serviceSettingView = (ServiceSettingView) convertView;
                serviceSettingView.setService(service);
                // A connected Fitbit row is disabled, so it cannot be switched off from this
                // screen.
                if ("fitbit".equals(service.getKey()) && service.isConnected()) {
                    serviceSettingView.setEnabled(false);
                }
                serviceSettingView.setOnCheckedChangeListener(new ServiceSettingView.ServiceSwitchListener() {
                    @Override
                    public void onSwitched(final ServiceSettingView view, final boolean isChecked) {
                        // Each refusal path below puts the switch back with
                        // setConnected(!isChecked) and returns before any connector is created.
                        if (!NetworkUtils.isConnected()) {
                            new AlertDialogFragment.AlertBuilder()
                                    .setMessageId(R.string.services_no_internet_message)
                                    .setTitleId(R.string.services_no_internet_title)
                                    .setPositiveButton(R.string.ok, new AlertDialogFragment.NoOpClickListener())
                                    .build().showInManager(getActivity().getSupportFragmentManager());
                            view.setConnected(!isChecked);
                            return;
                        }

                        // If no WebView is available, the user is asked to enable it and the
                        // toggle is undone.
                        if (!WebViewUtils.isWebViewAvailable(getActivity())) {
                            new AlertDialogFragment.AlertBuilder()
                                    .setTitleId(R.string.web_view)
                                    .setMessageId(R.string.web_view_please_enable)
                                    .build().showInManager(getFragmentManager());
                            view.setConnected(!isChecked);
                            return;
                        }

                        // The flow goes ahead when a Custom Tabs browser exists or the installed
                        // WebView version is supported. Otherwise the user is offered a WebView
                        // update.
                        if (WebViewUtils.hasCustomTabsBrowser(getActivity()) ||
                                WebViewUtils.isWebViewVersionSupported(getActivity())) {
                            if (isChecked) {
                                // The service is stored before the flow starts so that
                                // onActivityResult or handleAppPath can hand the result to this
                                // service's connector.
                                connectingService = service;
                                final ServiceConnector connector = ServiceConnector.create(service);
                                connector.connectFromFragment(ServicesSettingsFragment.this, "settings");
                            } else {
                                // Turning a switch off only asks for confirmation. The disconnect
                                // runs on OK, and its outcome reaches the shared callback, which
                                // reloads the list.
                                showDisconnectDialog(service.getName(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        final ServiceConnector connector = ServiceConnector.create(service);
                                        connector.disconnect(callback);
                                    }
                                });
                            }
                        } else {
                            new AlertDialogFragment.AlertBuilder()
                                    .setTitleId(R.string.web_view)
                                    .setMessageId(R.string.web_view_need_update)
                                    .setPositiveButton(R.string.web_view_update,
                                            new AlertDialogFragment.NoOpClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog, final int which) {
                                                    // Opens the Play Store listing for the Android
                                                    // System WebView package.
                                                    AppPathNavigator.openPath(getContext(),
                                                            String.format("market://details?id=%s", "com.google.android.webview"));
                                                }
                                            })
                                    .setNegativeButton(R.string.cancel, new AlertDialogFragment.NoOpClickListener())
                                    .build().showInManager(getChildFragmentManager());
                            // The toggle is undone, because nothing was connected or disconnected.
                            view.setConnected(!isChecked);
                        }
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Binds the Google Fit row's switch. Turning it on opens a dialog whose connect button calls
     * GoogleFitManager and whose skip button turns the row off again. Turning it off asks for
     * confirmation before disconnecting.
     */
    private void bindGoogleFitSwitch(final GoogleFitSettingView googleFitView) {
        googleFitView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean connect) {
                final String googleFitEvent = connect ? "Connect" : "Disconnect";
                // Sends an analytics event for every tap, before the network check, so taps that
                // are refused are counted too.
                new AnalyticsManager.ViewActionEvent("Google Fit - " + googleFitEvent + " - Tapped").send();
                if (!NetworkUtils.isConnected()) {
                    new AlertDialogFragment.AlertBuilder()
                            .setMessageId(R.string.services_no_internet_message)
                            .setTitleId(R.string.services_no_internet_title)
                            .setPositiveButton(R.string.ok, new AlertDialogFragment.NoOpClickListener())
                            .build().showInManager(getActivity().getSupportFragmentManager());
                    // Without a network, the switch is put back to its previous state.
                    buttonView.setChecked(!connect);
                } else {
                    if (connect) {
                        GoogleFitDialogFragment googleFitDialogFragment = new GoogleFitDialogFragment();
                        googleFitDialogFragment.setConnectListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                GoogleFitManager.getInstance().connect(getActivity(), new GoogleFitManager.ResultCallback() {
                                    @Override
                                    public void onResult(int result) {
                                        // A result of 0 means success. Any other value is an error
                                        // code passed to GooglePlayErrors.
                                        final boolean successful = result == 0;
                                        if (successful) {
                                            new AnalyticsManager.ViewActionEvent("Google Fit - Connected").send();
                                        }
                                        // The row's state follows the connect outcome, so a failed
                                        // connect shows as disconnected.
                                        googleFitView.syncConnected(successful);
                                        if (!successful && getView() != null) {
                                            // If GooglePlayErrors has a title for this code, its
                                            // message naming Google Fit is shown. Otherwise a
                                            // generic "unable to connect" text is shown.
                                            String message = GooglePlayErrors.getErrorTitle(getContext(), result) != null
                                                    ? GooglePlayErrors.getErrorMessage(getContext(), result, getString(R.string.services_settings_google_fit))
                                                    : getString(R.string.services_settings_google_fit_unable_to_connect);
                                            SnackbarHelper.makeSnackbar(getContext(), getView(), message, 0).show();
                                        }
                                    }
                                });
                            }
                        });
                        googleFitDialogFragment.setSkipListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Skipping sets the row back to disconnected, because the switch
                                // was already turned on before the dialog appeared.
                                googleFitView.syncConnected(false);
                            }
                        });
                        // Adding the dialog under GOOGLE_FIT_DIALOG_TAG stops loadServices from
                        // calling reconnect while the dialog is showing.
                        FragmentUtils.add(getFragmentManager(), GOOGLE_FIT_DIALOG_TAG, googleFitDialogFragment);
                    } else {
                        showDisconnectDialog(getString(R.string.services_settings_google_fit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GoogleFitManager.getInstance().disconnect(new GoogleFitManager.ResultCallback() {
                                    @Override
                                    public void onResult(int result) {
                                        // As with connect, a result of 0 means success, and any
                                        // other value is an error code for GooglePlayErrors.
                                        boolean disconnected = result == 0;
                                        googleFitView.syncDisconnected(disconnected);
                                        if (!disconnected && getView() != null) {
                                            String message = GooglePlayErrors.getErrorTitle(getContext(), result) != null
                                                    ? GooglePlayErrors.getErrorMessage(getContext(), result, getString(R.string.services_settings_google_fit))
                                                    : getString(R.string.services_settings_google_fit_unable_to_disconnect);
                                            // The snackbar is shown only while the fragment still
                                            // has a view. Otherwise there is nothing to attach it
                                            // to.
                                            SnackbarHelper.makeSnackbar(getContext(), getView(), message, 0).show();
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            }

        });
    }

    /**
     * Builds a confirmation dialog that names the service. The supplied listener runs on OK.
     * Cancel and dismiss both call loadServices so a switch the user turned off goes back to its
     * stored state.
     */
    private void showDisconnectDialog(final String serviceName, final DialogInterface.OnClickListener positiveOnClickListener) {
        AlertDialogFragment.AlertBuilder builder = new AlertDialogFragment.AlertBuilder();
        builder.setMessage(getString(R.string.services_settings_disconnect_from, serviceName));
        builder.setPositiveButton(R.string.ok, positiveOnClickListener);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                loadServices();
            }
        });
        builder.setDismissListener(new AlertDialogFragment.DismissListener() {
            @Override
            public void onDismissed() {
                loadServices();
            }
        });

        // Shown under DIALOG_FRAGMENT_TAG with the fragment manager, not the child fragment
        // manager used by the WebView update prompt.
        builder.build().show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
    }

    /**
     * Receives catalog fetch and connector outcomes. Every outcome either reloads the list or
     * refetches the catalog, so the switches always end up matching the stored state.
     */
    private class ServiceAuthCallback implements ServiceConnector.PathCallback, ServiceCatalog.Callback {
        @Override
        public void onSuccess() {
            loadServices();
        }

        @Override
        public void onStart() {
            // Do nothing
        }

        @Override
        public void onError(final Exception e) {
            Log.d(TAG, "Unable to update services", e);
            loadServices();
        }

        /**
         * After a successful connector action, the catalog is refetched so the list shows the new
         * connection, and the path returned by the connector is opened.
         */
        @Override
        public void onSuccess(final String path) {
            final ServiceCatalog catalog = ServiceCatalog.getInstance();
            catalog.fetchServices(callback);
            AppPathNavigator.openPath(getContext(), path);
        }

        @Override
        public void onFailure(final Exception e) {
            Log.d(TAG, "Unable to perform action", e);
            // A cancelled flow shows no error, but the list is still reloaded so the switch
            // returns to its stored state.
            if (!(e instanceof CancellationException)) {
                ErrorMessages.showError(getActivity(), e);
            }
            loadServices();
        }
    }
}

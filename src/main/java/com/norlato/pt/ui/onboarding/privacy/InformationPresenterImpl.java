/*
 * Keeps the loaded checkup state across view attachments. attachView either shows what was loaded,
 * or shows the loading state and starts the single load. The load callback stores the result and
 * fills the view if one is attached. Because detachView only drops the view, a load that finishes
 * while detached is shown on the next attach.
 */
package com.norlato.pt.ui.onboarding.privacy;

import com.norlato.pt.R;

/**
 * Default implementation for Information presenter. The information is loaded once, on the first
 * attach; later attaches show what was loaded.
 */

public class InformationPresenterImpl implements InformationContract.InformationPresenter {

    private InformationContract.InformationDataSource dataSource;
    private InformationContract.InformationNavigator navigator;

    private InformationContract.InformationView view;

    private boolean loading;
    private boolean loaded;
    /**
     * Defaults to pending, the same answer a failed load gives.
     */
    private boolean checkupPending = true;

    InformationPresenterImpl(InformationContract.InformationDataSource dataSource,
                             InformationContract.InformationNavigator navigator) {
        this.dataSource = dataSource;
        this.navigator = navigator;
    }

    @Override
    public void attachView(InformationContract.InformationView view) {
        this.view = view;
        if (loaded) {
            showInformation();
        } else {
            view.showLoadingState();
            loadInformation();
        }
    }

    private void loadInformation() {
        // A second attach during a load starts no new one; a null data source leaves the view in
        // its loading state for good.
        if (loading || dataSource == null) {
            return;
        }
        loading = true;
        dataSource.loadInformation(new InformationContract.InformationDataSource.InformationLoadCallback() {
            @Override
            public void onLoaded(boolean pending) {
                loading = false;
                loaded = true;
                checkupPending = pending;
                if (view != null) {
                    showInformation();
                }
            }
        });
    }

    private void showInformation() {
        view.setTitleText(R.string.settings_checkup_title);
        // Only the details text depends on the state; the title and button are the same either
        // way.
        view.setDetailsText(checkupPending ? R.string.settings_checkup_details : R.string.settings_checkup_details_done);
        view.setButtonText(R.string.settings_checkup_button);
        view.showContent();
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void onButtonClicked() {
        if (navigator != null) {
            navigator.openFitbitSettings();
        }
    }
}

/*
 * Groups the four interfaces of one screen. The presenter is attached to and detached from a view
 * and fills it with string resource ids once the data source reports, through
 * InformationLoadCallback, whether the checkup is pending. Button taps go to the navigator. The
 * view switches between a loading state and content.
 */
package com.norlato.pt.ui.onboarding.privacy;

/**
 * MVP contract for the information part of the Settings Checkup screen: what the user is asked to
 * do and the button that takes them there
 */

public interface InformationContract {

    /**
     * Controller interface for the information
     */
    interface InformationPresenter {
        void attachView(InformationView view);
        void detachView();

        /**
         * User tapped the information button
         */
        void onButtonClicked();
    }

    /**
     * User interaction view
     */
    interface InformationView {
        void setTitleText(int stringResId);
        void setDetailsText(int stringResId);
        void setButtonText(int stringResId);

        /**
         * Shows the information once it is loaded
         */
        void showContent();

        /**
         * Shows loading state while the information loads
         */
        void showLoadingState();
    }

    /**
     * Model interface for the information
     */
    interface InformationDataSource {
        /**
         * Loads whether the settings checkup is still pending for the user
         * @param callback will receive the state
         */
        void loadInformation(InformationLoadCallback callback);

        /**
         * Callback for data load
         */
        interface InformationLoadCallback {
            /**
             * InformationDataSourceImpl also passes true for a failed load or a null result, so
             * false means the checkup is known to be done.
             */
            void onLoaded(boolean checkupPending);
        }
    }

    /**
     * Navigation out of the screen to where the settings are checked
     */
    interface InformationNavigator {
        /**
         * Opens the Fitbit settings where the user completes the checkup
         */
        void openFitbitSettings();
    }
}

/*
 * Builds the personal settings screen, where each row is a dropdown or switch view tied to stored
 * preferences, the current user or the program's video quality. reloadData runs from
 * onViewStateRestored and again whenever a user-updated broadcast arrives, and it calls every
 * setup method in turn. Each setup method fills its row's title and current value and then
 * attaches a listener that writes changes back. Switch rows write to UserSavedState directly. The
 * units row saves through a background task and then broadcasts the change, while the video
 * quality row goes through a confirm dialog, a program refresh and, for HD, a purchase check
 * before anything is stored. The local receiver is registered only between onStart and onStop.
 */
package com.norlato.pt.ui.settings.personal;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.AppConfig;
import com.norlato.api.domain.program.UserProgram;
import com.norlato.api.domain.purchase.ProgramPurchase;
import com.norlato.api.domain.session.Video;
import com.norlato.api.domain.user.UnitSystem;
import com.norlato.api.domain.user.User;
import com.norlato.core.AppLocale;
import com.norlato.core.broadcast.BroadcastHelper;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.core.network.NetworkUtils;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.settings.common.DropdownSettingView;
import com.norlato.pt.ui.settings.common.SwitchSettingView;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.state.AppConfigManager;
import com.norlato.state.AppStatePrefs;
import com.norlato.state.ApplicationState;
import com.norlato.state.ProgramManager;
import com.norlato.state.PurchaseManager;
import com.norlato.state.UserSavedState;
import com.norlato.storage.assets.AssetsManager;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.user.UpdateUserInfoTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The row fields are set in onViewCreated and stay null until then. setupVideoQuality,
 * setupSessionTextTips, setupRepTicks and setupDownloadPermission check their row for null; the
 * other setup methods assume onViewCreated has already run.
 */
public class PersonalSettingsFragment extends BaseFragment {

    private DropdownSettingView videoQualitySetting;
    private DropdownSettingView unitsSetting;
    private DropdownSettingView languageSetting;
    private SwitchSettingView sessionTextTipsSetting;
    private SwitchSettingView repTicksSetting;
    private SwitchSettingView subtitleSetting;
    private SwitchSettingView downloadPermissionSetting;
    private SwitchSettingView feedbackSetting;
    /**
     * Labels for the video quality spinner, in adapter order. Index 0 is always the SD label;
     * index 1 is the HD label and exists only when AppStatePrefs.isFullOrLimitedSupport() returned
     * true. setupVideoQuality clears and refills this list, and the selection listener maps a
     * position back to a label through it.
     */
    private List<String> qualityOptions = new ArrayList<>();

    /**
     * Handles the unit-change and user-updated local actions registered in onStart.
     */
    private IntentReceiverBase userStateReceiver =
            new IntentReceiverBase() {
                @Override
                protected void onIntentReceived(Intent intent) {
                    // This fragment's own units listener tags its broadcast with this class's
                    // simple name, so the fragment does not re-read units it has just set. A
                    // broadcast from any other sender makes refreshUnits move the spinner to the
                    // cached user's system, and an intent without a sender extra never triggers
                    // refreshUnits.
                    String sender = intent.getStringExtra("ApplicationState.SENDER");
                    if (sender != null && !sender.equals(PersonalSettingsFragment.class.getSimpleName())) {
                        refreshUnits();
                    }
                    // A user update rebuilds every row through reloadData, so changes made
                    // elsewhere show up in all the settings and not only in units.
                    if ("ApplicationState.ACTION_USER_UPDATED".equals(intent.getAction())) {
                        reloadData();
                    }
                }
            };

    /**
     * Runs when the user picks a quality and asks for confirmation before anything changes. It is
     * attached only by setupVideoQuality's HD-capable branch and by resetVideoQualitySpinner.
     */
    private AdapterView.OnItemSelectedListener videoQualitySelectionListener = new AdapterView
            .OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, final int position,
                                   long id) {
            final String selected = qualityOptions.get(position);
            // The dialog names the option being left as the entry that was not picked: picking
            // position 1 (HD) gives the label at 0 (SD), and picking 0 gives the label at 1. This
            // listener is attached only after the HD entry was added, so index 1 exists here.
            String otherSelected = (position == 0) ? qualityOptions.get(1) : qualityOptions.get(0);
            new AlertDialogFragment.AlertBuilder()
                    .setTitle(getString(R.string.personal_settings_video_quality_switch_title, selected))
                    .setMessage(
                            getString(R.string.personal_settings_video_quality_switch_message, otherSelected, selected))
                    .setPositiveButton(R.string.continue_string, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming first refreshes the program, because the HD branch needs
                            // the program's isHdEnabled flag and both branches report its id to
                            // analytics.
                            ProgramManager.getInstance().refreshProgram(new ProgramManager.Listener() {
                                @Override
                                public void onSuccess(final UserProgram program) {
                                    // The refresh finishes asynchronously, so the fragment may
                                    // have been removed in the meantime. Every callback below
                                    // checks isAdded and not detached before it touches views or
                                    // calls getString.
                                    if (isAdded() && !isDetached()) {
                                        // Analytics gets an empty program id when the program, its
                                        // inner program or its id is null. This happens, for
                                        // example, on the onError path, which passes a null
                                        // program.
                                        final String analyticsProgram =
                                                (program != null &&
                                                        program.getProgram() != null && program.getProgram().getId() != null) ?
                                                        program.getProgram().getId() :
                                                        "";
                                        // The quality stored before the switch. Comparing against
                                        // it below keeps stored video assets when the user
                                        // re-picks the quality already in use.
                                        final Video.VideoQuality oldQuality = ProgramManager.getInstance()
                                                .getVideoQuality();
                                        // The choice is recognised by comparing label text with
                                        // the HD string, so qualityOptions and this check must use
                                        // the same resource.
                                        if (selected.equals(getString(R.string.personal_settings_video_quality_hd))) {
                                            // HD requires both a purchase record and an HD-enabled
                                            // program. SD requires neither and is applied directly
                                            // in the else branch.
                                            PurchaseManager.getInstance().fetchPurchase(new PurchaseManager.PurchaseListener() {
                                                @Override
                                                public void onPurchaseLoaded(ProgramPurchase purchase) {
                                                    if (isAdded() && !isDetached()) {
                                                        videoQualitySetting.setLoading(false);
                                                        if (purchase != null) {
                                                            if (program != null &&
                                                                    program.getProgram() != null &&
                                                                    program.getProgram().isHdEnabled()) {
                                                                // Session assets of type video/mp4 are deleted only
                                                                // when the quality really changes, for example from
                                                                // 480p to 720p. Choosing 720p again while 720p is
                                                                // already set leaves them in place.
                                                                if (oldQuality != Video.VideoQuality.VIDEO_720P) {
                                                                    AssetsManager.deleteSessionAssets("video/mp4");
                                                                }
                                                                // The stored quality and the shown label are updated
                                                                // together so the spinner and ProgramManager agree.
                                                                // The tracked preference value is read back from
                                                                // ProgramManager after the set.
                                                                ProgramManager.getInstance()
                                                                        .setVideoQuality(Video.VideoQuality.VIDEO_720P);
                                                                videoQualitySetting.setValue(getString(R.string.personal_settings_video_quality_hd));
                                                                new AnalyticsManager.EventBuilder("HD Video Switch").
                                                                        put("program", analyticsProgram).
                                                                        put("choice", "high").
                                                                        send();
                                                                AnalyticsManager.getInstance().track(
                                                                        "Video Resolution Preference",
                                                                        Collections.singletonMap("value", ProgramManager.getInstance()
                                                                                .getVideoQuality().getValue())
                                                                );
                                                            } else {
                                                                //user current program no hd
                                                                resetVideoQualitySpinner();
                                                                // When a purchase exists but the program is not
                                                                // HD-enabled, the spinner is reset and the user is
                                                                // pointed at program selection. The message depends
                                                                // on whether a program is loaded; a null program
                                                                // from onError gives the choose-program wording.
                                                                showChooseProgramDialog(program != null &&
                                                                        program.getProgram() != null);
                                                            }
                                                        } else {
                                                            //tried purchase but purchase doesn't exist
                                                            resetVideoQualitySpinner();
                                                            // With no purchase the HD switch is refused: the
                                                            // spinner is reset, an upgrade dialog is offered and
                                                            // the denial is tracked with the program id.
                                                            showUpdateRequiredDialog();
                                                            AnalyticsManager.getInstance().track(
                                                                    "HD Setting Denied - Needs Upgrade",
                                                                    Collections.singletonMap("program", analyticsProgram)
                                                            );
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onPurchaseError(Exception error) {
                                                    if (isAdded() && !isDetached()) {
                                                        videoQualitySetting.setLoading(false);
                                                        // A failed purchase lookup leaves the stored quality
                                                        // unchanged, restores the spinner and shows the
                                                        // error.
                                                        resetVideoQualitySpinner();
                                                        ErrorMessages.showError(getActivity(), error);
                                                    }
                                                }
                                            });
                                        } else {
                                            // The SD path mirrors the HD path without any purchase
                                            // or program check. It deletes assets only if the old
                                            // quality was not 480p, stores 480p, shows the SD
                                            // label and sends the same two analytics events with
                                            // choice set to standard.
                                            videoQualitySetting.setLoading(false);
                                            if (oldQuality != Video.VideoQuality.VIDEO_480P) {
                                                AssetsManager.deleteSessionAssets("video/mp4");
                                            }
                                            ProgramManager.getInstance().setVideoQuality(Video.VideoQuality.VIDEO_480P);
                                            videoQualitySetting.setValue(getString(R.string.personal_settings_video_quality_sd));
                                            new AnalyticsManager.EventBuilder("HD Video Switch").
                                                    put("program", analyticsProgram).
                                                    put("choice", "standard").
                                                    send();
                                            AnalyticsManager.getInstance().track(
                                                    "Video Resolution Preference",
                                                    Collections.singletonMap("value", ProgramManager.getInstance()
                                                            .getVideoQuality().getValue())
                                            );
                                        }
                                    }
                                }

                                @Override
                                public void onError(Exception error) {
                                    if (isAdded() && !isDetached()) {
                                        // Offline, the switch is abandoned with a toast and the
                                        // spinner is restored. Online, the failed refresh is
                                        // treated as a null program and onSuccess runs. SD is then
                                        // applied as usual, while HD goes to the purchase check;
                                        // if a purchase exists, it ends in the choose-program
                                        // dialog because no program is known.
                                        if (!NetworkUtils.isConnected()) {
                                            Toast.makeText(getActivity(),
                                                    ErrorMessages.getErrorMessage(getActivity(), error),
                                                    Toast.LENGTH_SHORT
                                            ).show();
                                            resetVideoQualitySpinner();
                                            videoQualitySetting.setLoading(false);
                                        } else {
                                            //There was an error getting the user's program
                                            //but they want to switch, so just do it.
                                            onSuccess(null);
                                        }
                                    }
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both the cancel button and backing out of the dialog restore the
                            // previous selection, because the spinner already shows the new pick
                            // while the dialog is open.
                            resetVideoQualitySpinner();
                        }
                    })
                    .setCancelListener(new AlertDialogFragment.CancelListener() {
                        @Override
                        public void onCancelled() {
                            resetVideoQualitySpinner();
                        }
                    })
                    .build()
                    .showInManager(getFragmentManager());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    };

    // Lifecycle methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_settings_personal, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();


        // The receiver is registered here and unregistered in onStop, so broadcasts sent while the
        // fragment is stopped are not received.
        IntentFilter filter = new IntentFilter("ApplicationState.ACTION_CONFIG_SYSTEM_UNIT_CHANGED");
        filter.addAction("ApplicationState.ACTION_USER_UPDATED");

        userStateReceiver
                .registerLocal(filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        userStateReceiver.unregisterLocal();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Row views are looked up once for each created view. Every setup method reads these
        // fields, so reloadData must not run before this point.
        super.onViewCreated(view, savedInstanceState);

        // init views
        videoQualitySetting = view.findViewById(R.id.settings_personal_video_quality);
        unitsSetting = view.findViewById(R.id.settings_personal_units);
        languageSetting = view.findViewById(R.id.settings_personal_language);
        sessionTextTipsSetting = view.findViewById(R.id.settings_personal_session_text_tips);
        repTicksSetting = view.findViewById(R.id.settings_personal_rep_ticks);
        downloadPermissionSetting = view.findViewById(R.id.settings_personal_download_permission);
        subtitleSetting = view.findViewById(R.id.settings_personal_subtitle);
        feedbackSetting = view.findViewById(R.id.settings_personal_feedback);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // This runs after onViewCreated, so the row fields are already set when reloadData fills
        // them. Because it also runs after the superclass restores view state, the values written
        // by the setup methods replace any restored spinner or switch state.
        super.onViewStateRestored(savedInstanceState);

        // reload data init views
        reloadData();
    }

    //region Setup methods

    private void setupVideoQuality() {
        // The row starts disabled and not loading. qualityOptions is cleared first so that
        // repeated reloadData calls do not append duplicate labels to the shared list.
        if (videoQualitySetting != null) {
            videoQualitySetting.setTitle(R.string.personal_settings_video_quality);
            videoQualitySetting.setEnabled(false);
            videoQualitySetting.setLoading(false);
            qualityOptions.clear();

            final String sdString = getString(R.string.personal_settings_video_quality_sd);
            final String hdString = getString(R.string.personal_settings_video_quality_hd);

            // HD is offered only when AppStatePrefs reports full or limited support; otherwise the
            // list holds just the SD label.
            boolean hasLmitedSupport = AppStatePrefs.isFullOrLimitedSupport();

            qualityOptions.add(sdString);
            if (hasLmitedSupport) {
                qualityOptions.add(hdString);
            }

            // The selection listener is removed before the adapter and value change, so the
            // programmatic selection below cannot open the switch dialog. It is re-attached only
            // in the HD-capable branch.
            videoQualitySetting.setOnItemSelectedListener(null);
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                    getActivity(), R.layout.v_spinner_item, qualityOptions);
            dataAdapter.setDropDownViewResource(R.layout.v_spinner_item_dropdown);
            videoQualitySetting.setSpinnerAdapter(dataAdapter);
            // Without HD support the value is fixed to SD, and a touch listener handles taps on
            // the spinner instead of a selection listener.
            if (!AppStatePrefs.isFullOrLimitedSupport()) {
                videoQualitySetting.setValue(sdString);
                videoQualitySetting.setOnSpinnerTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The dialog opens once per tap, on the finger-up event. Returning true
                        // marks every touch event as consumed.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            showDeviceNoHdDialog();
                        }
                        return true;
                    }
                });
            } else {
                // The stored quality chooses the label: 720p shows HD, and any other value,
                // including null, shows SD.
                if (ProgramManager.getInstance().getVideoQuality() == Video.VideoQuality.VIDEO_720P) {
                    videoQualitySetting.setValue(hdString);
                } else {
                    videoQualitySetting.setValue(sdString);
                }
                videoQualitySetting.setOnItemSelectedListener(videoQualitySelectionListener);
            }
        }
    }

    /**
     * Rebuilds the quality spinner after a cancelled, denied or failed switch. The listener is
     * removed while resetToOriginal runs, so any selection change it causes never reaches
     * videoQualitySelectionListener and reopens the dialog.
     */
    private void resetVideoQualitySpinner() {
        videoQualitySetting.setOnItemSelectedListener(null);
        videoQualitySetting.resetToOriginal();
        videoQualitySetting.setOnItemSelectedListener(videoQualitySelectionListener);
    }

    /**
     * Shown from the touch listener when the device lacks HD support. It uses getFragmentManager
     * with a fixed tag, whereas the upsell dialogs use the child fragment manager.
     */
    private void showDeviceNoHdDialog() {
        new AlertDialogFragment.AlertBuilder()
                .setMessageId(R.string.personal_settings_video_quality_device_no_hd)
                .setPositiveButton(R.string.personal_settings_video_quality_device_no_hd_dismiss, null)
                .build()
                .show(getFragmentManager(), "PersonalSettingsFragment.TAG_DEVICE_NO_HD_DIALOG");
    }

    private void setupUnits() {

        // The units row is set up only when a user is loaded; with no user, the row keeps whatever
        // state it already had.
        User user = ApplicationState.getInstance().getUser();
        if (user != null) {
            unitsSetting.setTitle(R.string.personal_settings_units);
            unitsSetting.setEnabled(false);
            unitsSetting.setLoading(false);

            // Rows come from UnitSystem.getDisplayNames. Both setValue(system.ordinal()) below and
            // values()[position] in the listener treat a row index as an enum ordinal, so the
            // names must be listed in enum order. For example, a user whose system has ordinal 1
            // sees row 1 selected.
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                    getActivity(), R.layout.v_spinner_item, UnitSystem.getDisplayNames(getActivity()));
            dataAdapter.setDropDownViewResource(R.layout.v_spinner_item_dropdown);
            unitsSetting.setSpinnerAdapter(dataAdapter);

            final UnitSystem system = user.getUnitSystemOrDefault();
            unitsSetting.setValue(system.ordinal());

            unitsSetting.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    final UnitSystem userSystem = UnitSystem.values()[position];
                    final String analyticsUnitsValue = userSystem.toString();

                    final User user = ApplicationState.getInstance().getUser();
                    // A selection that matches the user's current system ends here without a
                    // network call; this includes the one the initial setValue can cause. A
                    // missing user also stops the change.
                    if (user == null || user.getUnitSystemOrDefault() == userSystem) {
                        return;
                    }

                    // The new system is sent as its toString form. The cached user and the
                    // broadcast are updated only after the task reports success.
                    NorlaToApplication.getInstance().getTaskManager().execute(
                            new UpdateUserInfoTask(User.Property.UNIT_SYSTEM, userSystem.toString()),
                            new TaskListener<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    if (isAdded() && !isDetached()) {
                                        unitsSetting.setLoading(false);

                                        // The cached user is updated before the broadcast so that
                                        // any receiver reading ApplicationState sees the new
                                        // system.
                                        ApplicationState.getInstance().getUser().setUnitSystem(userSystem);

                                        Intent intent = new Intent("ApplicationState.ACTION_CONFIG_SYSTEM_UNIT_CHANGED");
                                        // Tagged with this class's name so that this fragment's
                                        // own receiver skips refreshUnits for this broadcast.
                                        intent.putExtra("ApplicationState.SENDER", PersonalSettingsFragment.class.getSimpleName());
                                        BroadcastHelper.sendLocalBroadcast(intent);
                                        new AnalyticsManager.EventBuilder("Units System Preference Changed").
                                                put("source", "Settings").
                                                put("choice", analyticsUnitsValue).
                                                send();
                                    }
                                }

                                @Override
                                public void onFailure(Exception error) {
                                    if (isAdded() && !isDetached()) {
                                        // On failure the cached user keeps its old system. The row
                                        // is reset and its loading state cleared before the error
                                        // toast appears.
                                        unitsSetting.resetToOriginal();
                                        unitsSetting.setLoading(false);
                                        Toast.makeText(
                                                getActivity(),
                                                ErrorMessages.getErrorMessage(getActivity(), error),
                                                Toast.LENGTH_SHORT).show();
                                    }


                                }
                            }
                    );
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });


        }
    }

    /**
     * Moves the units spinner to the cached user's system without detaching its listener. If that
     * causes a selection event, the listener sees the user's own system and returns early, so no
     * update task starts.
     */
    private void refreshUnits() {
        User user = ApplicationState.getInstance().getUser();
        if (user != null) {
            final UnitSystem system = user.getUnitSystemOrDefault();
            unitsSetting.setValue(system.ordinal());

        }
    }

    /**
     * Set up whether or not text tips on session are enabled.
     */
    private void setupSessionTextTips() {
        if (sessionTextTipsSetting == null) {
            return;
        }

        sessionTextTipsSetting.setTitle(R.string.personal_settings_session_text_tips);
        sessionTextTipsSetting.setDescription(R.string.personal_settings_session_text_tips_description_on);
        // The switch starts from the stored flag, and its accessibility text is derived from the
        // switch's own value so the two match from the start.
        sessionTextTipsSetting.setValue(UserSavedState.isTextTipsEnabled());
        sessionTextTipsSetting.setContentDescription(
                sessionTextTipsDescription(sessionTextTipsSetting.getValue()));

        // Each toggle writes the new state straight to UserSavedState and rebuilds the
        // accessibility text from the same isChecked value, so the spoken state follows the
        // switch.
        sessionTextTipsSetting.setOnCheckedChangeListener((buttonView, isChecked) -> {
            new AnalyticsManager.ViewActionEvent("Settings - Session Text Tips - Tapped").send();

            UserSavedState.setTextTipsEnabled(isChecked);

            String newDescription = sessionTextTipsDescription(isChecked);
            sessionTextTipsSetting.setContentDescription(newDescription);
        });
    }

    private void setupRepTicks() {
        if (repTicksSetting == null) {
            return;
        }

        // The row appears only when a config is loaded and reports rep ticks as available; if
        // there is no config yet, the row is hidden.
        AppConfig.NorlaToConfig appConfig = AppConfigManager.getInstance().getConfig();
        if (appConfig == null || !appConfig.isRepTicksAvailable()) {
            repTicksSetting.setVisibility(View.GONE);
            return;
        }

        // Visibility is set back to VISIBLE each time, because an earlier reloadData may have
        // hidden the row.
        repTicksSetting.setVisibility(View.VISIBLE);

        repTicksSetting.setTitle(R.string.personal_settings_session_rep_ticks);
        repTicksSetting.setDescription(R.string.personal_settings_session_rep_ticks_description_on);
        repTicksSetting.setValue(UserSavedState.isRepTicksEnabled());
        repTicksSetting.setContentDescription(
                repTicksDescription(repTicksSetting.getValue()));

        repTicksSetting.setOnCheckedChangeListener((buttonView, isChecked) -> {
            new AnalyticsManager.ViewActionEvent("Settings - Rep Ticks - Tapped").send();

            UserSavedState.setRepTicksEnabled(isChecked);

            String newDescription = repTicksDescription(isChecked);
            repTicksSetting.setContentDescription(newDescription);
        });
    }

    private void setupDownloadPermission() {
        if (downloadPermissionSetting == null) {
            return;
        }

        downloadPermissionSetting.setTitle(R.string.personal_settings_download_permission);
        downloadPermissionSetting.setDescription(R.string.personal_settings_download_permission_message);
        // The stored flag is read again on each reload, so a change made elsewhere appears the
        // next time reloadData runs.
        downloadPermissionSetting.setValue(UserSavedState.isDownloadPermission());
        downloadPermissionSetting.setContentDescription(
                downloadPermissionDescription(downloadPermissionSetting.getValue()));

        downloadPermissionSetting.setOnCheckedChangeListener((buttonView, isChecked) -> {
            new AnalyticsManager.ViewActionEvent("Settings - Cellular Data - Tapped").send();

            UserSavedState.setDownloadPermission(isChecked);

            String newDescription = downloadPermissionDescription(
                    downloadPermissionSetting.getValue());
            downloadPermissionSetting.setContentDescription(newDescription);
        });
    }

    private void setupLanguage() {
        languageSetting.setTitle(R.string.personal_settings_language);

        // Language names are built in enum order, so a spinner position equals an
        // AppLocale.Language ordinal, both when the saved language is shown and when a pick is
        // mapped back.
        AppLocale.Language[] values = AppLocale.Language.values();
        String[] strNames = new String[values.length];

        for (int i = 0; i < values.length; i++) {
            strNames[i] = getString(values[i].getNameResId());
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                getActivity(), R.layout.v_spinner_item, strNames);
        dataAdapter.setDropDownViewResource(R.layout.v_spinner_item_dropdown);
        languageSetting.setSpinnerAdapter(dataAdapter);

        // The saved language's ordinal indexes strNames; for example, if the saved language is the
        // third constant, the third name is selected.
        int current = AppLocale.getSavedLanguage().ordinal();
        languageSetting.setValue(strNames[current]);

        languageSetting.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppLocale.Language selection = AppLocale.Language.values()[position];
                // Picking the saved language again does nothing, which absorbs the selection event
                // that the initial setValue can cause. Only a real change saves the language,
                // deletes audio/mp4 session assets and recreates the activity.
                if (selection != AppLocale.getSavedLanguage()) {
                    AppLocale.setLanguage(selection);

                    // Remove previous language's session assets
                    AssetsManager.deleteSessionAssets("audio/mp4");

                    // recreate rebuilds the activity, so this fragment's views and every setting
                    // row are built again after the new language is saved.
                    getActivity().recreate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Setup whether or not music subtitles are enabled.
     */
    private void setupSubtitles() {
        subtitleSetting.setTitle(R.string.music_player_subtitles);
        subtitleSetting.setDescription(R.string.music_player_subtitles_on);
        subtitleSetting.setValue(UserSavedState.isSubtitlesOn());
        subtitleSetting.setContentDescription(
                switchDescription(UserSavedState.isSubtitlesOn(), R.string.music_player_subtitles));
        subtitleSetting.setOnCheckedChangeListener((buttonView, isChecked) -> {
            new AnalyticsManager.ViewActionEvent("Settings - Subtitles - Tapped").send();

            // This screen passes true as the second argument to setSubtitleState. The
            // accessibility text follows isChecked.
            UserSavedState.setSubtitleState(isChecked, true);

            subtitleSetting.setContentDescription(
                    switchDescription(isChecked, R.string.music_player_subtitles));
        });
    }

    /**
     * Setup whether or not feedback is enabled.
     */
    private void setupFeedback() {
        feedbackSetting.setTitle(R.string.personal_settings_remove_feedback);
        feedbackSetting.setDescription(R.string.music_player_subtitles_on);
        // The switch is labelled as removing feedback, so its checked state is the inverse of the
        // stored flag. When feedback is enabled the switch shows unchecked, and checking the
        // switch stores feedback as disabled. The accessibility text describes the switch state,
        // not the stored flag.
        feedbackSetting.setValue(!UserSavedState.isFeedbackEnabled());
        feedbackSetting.setContentDescription(
                switchDescription(!UserSavedState.isFeedbackEnabled(), R.string.personal_settings_remove_feedback));
        feedbackSetting.setOnCheckedChangeListener((buttonView, isChecked) -> {
            new AnalyticsManager.ViewActionEvent("Settings - Remove Move Feedback - Tapped").send();

            UserSavedState.setFeedbackEnabled(!isChecked);           // inverted
            feedbackSetting.setContentDescription(
                    switchDescription(!isChecked, R.string.personal_settings_remove_feedback));
        });
    }

    /**
     * These three helpers only choose which name resource their row passes to switchDescription.
     */
    private String downloadPermissionDescription(Boolean isAllowed) {
        return switchDescription(isAllowed, R.string.personal_settings_download_permission);
    }

    private String sessionTextTipsDescription(boolean isEnabled) {
        return switchDescription(isEnabled, R.string.personal_settings_session_text_tips);
    }

    private String repTicksDescription(boolean isEnabled) {
        return switchDescription(isEnabled, R.string.music_player_rep_ticks);
    }

    /**
     * Create an accessibility string for the status of a switch with a particular name
     */
    private String switchDescription(boolean isEnabled, int nameStringId) {
        // Fills the accessibility template with the row's name and a checked or unchecked word.
        // For example, the subtitles row with isEnabled true passes the subtitles title string
        // first and the checked string second.
        return getString(
                R.string.accessibility_music_player_setting_with_state,
                getString(nameStringId),
                isEnabled ? getString(R.string.accessibility_switch_checked) : getString(R.string.accessibility_switch_unchecked));
    }

    private void showUpdateRequiredDialog() {
        // Guarded by isResumed because the purchase callback can arrive after the fragment has
        // left the foreground; in that case no dialog is shown. The caller still resets the
        // spinner and tracks the denial either way.
        if (isResumed()) {
            AlertDialogFragment.AlertBuilder builder = new AlertDialogFragment.AlertBuilder();
            builder.setTitleId(R.string.personal_settings_update_required_title);
            builder.setMessageId(R.string.personal_settings_update_required_message);
            builder.setPositiveButton(R.string.personal_settings_update_required_learn_more,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Bundle extras = new Bundle();
                            // When the dialog is an AlertDialog, the screen centre of its positive
                            // button is passed as EXTRA_ANIMATION_POINT to the subscriptions path.
                            // Other dialog types open that path with empty extras.
                            if (dialog != null && (dialog instanceof AlertDialog)) {
                                AlertDialog d = (AlertDialog) dialog;
                                int[] coords = ViewAnimations.getCenterOnScreen(d.getButton(DialogInterface.BUTTON_POSITIVE));
                                extras.putIntArray("EXTRA_ANIMATION_POINT", coords);
                            }

                            AppPathNavigator.openPathWithExtras(getActivity(),
                                    AppPaths.getSubscriptions(),
                                    extras);

                            AnalyticsManager.getInstance().track(
                                    "Program Upsell - HD Video - Upgrade Tapped"
                            );
                        }
                    }
            );
            builder.setNegativeButton(R.string.personal_settings_update_required_later,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AnalyticsManager.getInstance().track(
                                    "Program Upsell - HD Video - Denied");
                        }
                    });
            builder.build().show(getChildFragmentManager(), "PersonalSettingsFragment.TAG_UPDATE_REQUIRED_DIALOG");
        }
    }

    private void showChooseProgramDialog(boolean hasProgram) {
        // Also guarded by isResumed. hasProgram chooses between the change-program and
        // choose-program messages, and the positive button opens the programs path.
        if (isResumed()) {
            AlertDialogFragment.AlertBuilder builder = new AlertDialogFragment.AlertBuilder();
            builder.setTitleId(R.string.personal_settings_choose_program);
            builder.setMessageId(hasProgram ?
                    R.string.personal_settings_change_program_message :
                    R.string.personal_settings_choose_program_message);
            builder.setPositiveButton(R.string.personal_settings_choose_program,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppPathNavigator.openPath(getContext(), AppPaths.getPrograms());
                        }
                    });

            builder.setNegativeButton(R.string.cancel, new AlertDialogFragment.NoOpClickListener());
            builder.build().show(getChildFragmentManager(), "PersonalSettingsFragment.TAG_CHOOSE_PROGRAM_DIALOG");
        }
    }

    //endregion

    @Override
    public void reloadData() {
        // Each setup method sets its values and assigns its listeners through setters rather than
        // adding them. This lets reloadData run again, as the user-updated receiver does, while
        // re-reading the current stored state for every row.
        super.reloadData();

        setupVideoQuality();
        setupUnits();
        setupLanguage();
        setupSessionTextTips();
        setupRepTicks();
        setupDownloadPermission();
        setupSubtitles();
        setupFeedback();
    }

}

/*
 * Shows four playback settings as switches (coaching tips, rep ticks, text tips, subtitles), reads
 * each from UserSavedState, and writes each toggle back there while sending an analytics event.
 * View references are looked up once in onViewCreated. After that, bindSwitches fills in titles,
 * values, accessibility descriptions and change listeners. It runs again from onResume, reloadData
 * and onViewStateRestored, so the switches match the saved state whenever the screen comes back.
 * The subtitles switch is disabled when the pending session uses audio coaching.
 */
package com.norlato.pt.ui.session.music;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.session.Session;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.settings.common.SwitchSettingView;
import com.norlato.state.SessionManager;
import com.norlato.state.UserSavedState;

public class MusicSettingsFragment extends BaseFragment {

    /**
     * The switch fields stay null until onViewCreated finds them, so bindSwitches must not run
     * before that.
     */
    private SwitchSettingView repTicksSwitch;
    private SwitchSettingView coachingTipsSwitch;
    private SwitchSettingView textTipsSwitch;
    private SwitchSettingView subtitlesSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_music_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        coachingTipsSwitch = view.findViewById(R.id.music_player_coaching_tips_switch);
        repTicksSwitch = view.findViewById(R.id.music_player_rep_ticks_switch);
        textTipsSwitch = view.findViewById(R.id.music_player_text_tips_switch);
        subtitlesSwitch = view.findViewById(R.id.music_player_subtitles_switch);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on resume picks up any change made to the saved state while this screen was
        // away.
        bindSwitches();
    }

    @Override
    public void reloadData() {
        super.reloadData();
        bindSwitches();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Android calls this after onViewCreated, so the switch fields are already set when
        // reloadData rebinds them. The values from UserSavedState then overwrite any checked state
        // the framework may have restored.
        reloadData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // This only sends analytics and touches no views, so it works even when called before the
        // view exists.
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            new AnalyticsManager.ViewActionEvent("Music - Settings - Presented").send();
        }
    }

    /**
     * This runs several times over the lifecycle. Each run sets each switch's title, description
     * and value, builds its accessibility text from that value, and attaches a listener. The
     * listener saves the new choice, logs it with a "choice" of "true" or "false", and refreshes
     * the accessibility text.
     */
    private void bindSwitches() {


        coachingTipsSwitch.setTitle(R.string.music_player_coaching_tips);
        coachingTipsSwitch.setDescription(R.string.music_player_audible);
        coachingTipsSwitch.setValue(UserSavedState.isCoachingTipsEnabled());
        // The content description joins the setting name with a checked or unchecked word, so
        // screen readers hear the state; the listener keeps it current after each toggle.
        coachingTipsSwitch.setContentDescription(coachingTipsState(coachingTipsSwitch.getValue()));
        coachingTipsSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            new AnalyticsManager.ViewActionEvent("Music - Coaching Tips - Toggled")
                    .put("choice", String.valueOf(isChecked)).send();
            UserSavedState.setCoachingTipsEnabled(isChecked);
            coachingTipsSwitch.setContentDescription(coachingTipsState(isChecked));
        });

        repTicksSwitch.setTitle(R.string.music_player_rep_ticks);
        repTicksSwitch.setDescription(R.string.music_player_audible);
        repTicksSwitch.setValue(UserSavedState.isRepTicksEnabled());
        repTicksSwitch.setContentDescription(repTicksState(repTicksSwitch.getValue()));
        repTicksSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            new AnalyticsManager.ViewActionEvent("Music - Rep Tips - Toggled")
                    .put("choice", String.valueOf(isChecked)).send();
            UserSavedState.setRepTicksEnabled(isChecked);
            repTicksSwitch.setContentDescription(repTicksState(isChecked));
        });

        textTipsSwitch.setTitle(R.string.personal_settings_session_text_tips);
        textTipsSwitch.setDescription(R.string.personal_settings_session_text_tips_description_on);
        textTipsSwitch.setValue(UserSavedState.isTextTipsEnabled());
        textTipsSwitch.setContentDescription(textTipsState(textTipsSwitch.getValue()));
        textTipsSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            new AnalyticsManager.ViewActionEvent("Music - Text Tips - Toggled")
                    .put("choice", String.valueOf(isChecked)).send();
            UserSavedState.setTextTipsEnabled(isChecked);
            String contentDescription = textTipsState(isChecked);
            textTipsSwitch.setContentDescription(contentDescription);
        });

        subtitlesSwitch.setTitle(R.string.music_player_subtitles);
        subtitlesSwitch.setDescription(R.string.music_player_subtitles_on);
        subtitlesSwitch.setValue(UserSavedState.isSubtitlesOn());
        subtitlesSwitch.setContentDescription(stateDescription(UserSavedState.isSubtitlesOn(), R.string.music_player_subtitles));
        subtitlesSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            new AnalyticsManager.ViewActionEvent("Music - Subtitles - Toggled")
                    .put("choice", String.valueOf(isChecked)).send();
            UserSavedState.setSubtitleState(isChecked, true);
            subtitlesSwitch.setContentDescription(stateDescription(isChecked, R.string.music_player_subtitles));
        });

        // Subtitles cannot be changed for a pending session that uses audio coaching. With no
        // pending session, or one without audio coaching, the switch keeps whatever enabled state
        // it already has.
        Session session = SessionManager.getInstance().getPendingSession();
        if (session != null && session.isAudioCoaching()) {
            subtitlesSwitch.setEnabled(false);
        }

    }

    private String coachingTipsState(boolean isChecked) {
        return stateDescription(isChecked, R.string.music_player_coaching_tips);
    }

    private String repTicksState(boolean isChecked) {
        return stateDescription(isChecked, R.string.music_player_rep_ticks);
    }

    private String textTipsState(boolean isChecked) {
        return stateDescription(isChecked, R.string.personal_settings_session_text_tips);
    }

    /**
     * Fills the accessibility template with the setting title and the checked or unchecked label,
     * both read from resources. For example, rep ticks switched on gives the template filled with
     * the rep-ticks title and the checked label.
     */
    private String stateDescription(boolean isChecked, int resId) {
        return getString(R.string.accessibility_music_player_setting_with_state,
                getString(resId),
                getString(isChecked ? R.string.accessibility_switch_checked : R.string.accessibility_switch_unchecked));
    }

    /**
     * Takes no arguments; all displayed state comes from UserSavedState and SessionManager when
     * the switches are bound.
     */
    public static Fragment newInstance() {
        return new MusicSettingsFragment();
    }

}

/*
 * Shows a single button that returns the music controller to its default source and sends an
 * analytics event when tapped. The button is enabled unless the controller reports a stop request,
 * and it is disabled while the controller is connecting. Its state is refreshed by controller
 * listeners registered between onResume and onPause, after each tap, and whenever the page becomes
 * visible.
 */
package com.norlato.pt.ui.session.music;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.music.MusicController;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;

/**
 * Lets the user mute the radio to listen to another music source.
 *
 * @see MusicController
 * @see OtherMusicFragment
 * @see MusicAndAudioFragment
 * @see MusicPlayerFragment
 */
public class OtherMusicFragment extends BaseFragment {

    private Button muteButton;

    /**
     * Uses muteButton without a null check, so it depends on being registered only in onResume,
     * after onViewCreated has set the button.
     */
    private final MusicController.StateListenerAdapter musicListener = new MusicController.StateListenerAdapter() {
        @Override
        public void onConnecting() {
            muteButton.setEnabled(false);
        }

        @Override
        public void onConnected() {
            updateMuteButton();
        }

        @Override
        public void onDisconnected() {
            updateMuteButton();
        }
    };

    /**
     * Only playback state changes update the button; metadata changes are ignored.
     */
    private final MediaControllerCompat.Callback mediaCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            updateMuteButton();
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {

        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_music_other_source, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        muteButton = view.findViewById(R.id.music_other_mute_button);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicController.getInstance().resetToDefaultSource();
                new AnalyticsManager.ViewActionEvent("Music - Mute Radio - Tapped").send();
                // The button is recomputed right away instead of waiting for a controller
                // callback.
                updateMuteButton();
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            updateMuteButton();
            new AnalyticsManager.ViewActionEvent("Music - Other - Presented").send();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MusicController.getInstance().addStateListener(musicListener);
        MusicController.getInstance().addControllerCallback(mediaCallback);
        // The refresh on resume covers any state change missed while the listeners were removed.
        updateMuteButton();
    }

    @Override
    public void onPause() {
        super.onPause();
        MusicController.getInstance().removeStateListener(musicListener);
        MusicController.getInstance().removeControllerCallback(mediaCallback);
    }

    private void updateMuteButton() {
        // Null until onViewCreated runs; a stop request disables the button, and otherwise it is
        // enabled.
        if (muteButton != null) {
            muteButton.setEnabled(!MusicController.getInstance().isStopRequested());
        }
    }

    /**
     * Creates a new instance of the Fragment.
     *
     * @return A new instance of the OtherMusicFragment Fragment.
     */
    public static Fragment newInstance() {
        return new OtherMusicFragment();
    }
}

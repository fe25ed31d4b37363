/*
 * Hosts the music area and decides which child fragment fills it once app configuration is
 * available. onViewCreated starts loadConfig, which shows a progress indicator and waits on
 * AppConfigManager. A loaded config, or a failed one that still carries music settings, leads to
 * showMusicFragment. A failure with no settings removes the child and shows the error view
 * instead. Between onResume and onPause, a local broadcast of config changes reruns the same path,
 * and the navigation bar is tinted black while the view exists.
 */
package com.norlato.pt.ui.session.music;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.norlato.api.domain.AppConfig;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.core.ui.WindowUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.state.AppConfigManager;
import com.norlato.state.UserSavedState;

public class MusicFragment extends BaseFragment {

    private ProgressBar progressBar;
    private View errorView;
    /**
     * Holds the navigation bar color read in onCreateView, which onDestroyView puts back.
     */
    private int savedOrientation;

    /**
     * Reloads the config on each change broadcast received between onResume and onPause.
     */
    private IntentReceiverBase configReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(Intent intent) {
            loadConfig();
        }
    };

    private void loadConfig() {
        // The progress bar's fade-in is delayed by 500 ms, and both callback paths later hide it.
        ViewAnimations.fadeInAfter(progressBar, 500L);
        AppConfigManager.getInstance().addListener(new AppConfigManager.ConfigListener() {
            @Override
            public void onConfigLoaded(AppConfig config) {
                AppConfig.NorlaToConfig norlaToConfig = config != null ? config.getNorlaToConfig() : null;
                showMusicFragment(norlaToConfig);
            }

            @Override
            public void onConfigFailed(AppConfig config, Exception error) {
                // A failed load can still hand back a config; any music settings it holds are used
                // as if the load had succeeded.
                AppConfig.NorlaToConfig norlaToConfig = config != null ? config.getNorlaToConfig() : null;
                if (norlaToConfig != null) {
                    showMusicFragment(norlaToConfig);
                } else {
                    // getChildFragmentManager is used only while this fragment is added.
                    if (isAdded()) {
                        FragmentUtils.remove(getChildFragmentManager(), "TAG_MUSIC_FRAGMENT");
                    }

                    if (progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    ViewAnimations.fadeIn(errorView);
                }
            }
        });
    }

    private void showMusicFragment(@Nullable AppConfig.NorlaToConfig norlatoConfig) {
        if (errorView != null) {
            errorView.setVisibility(View.INVISIBLE);
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        // Music tabs are chosen when the config enables music or the saved user state says so; for
        // example, a null config with UserSavedState.isFeedFm() true still picks
        // MusicAndAudioFragment.
        boolean isFeedFm = (norlatoConfig != null && norlatoConfig.isMusicEnabled()) || UserSavedState.isFeedFm();

        if (isAdded()) {
            final Fragment sessionFragment = getChildFragmentManager().findFragmentByTag("TAG_MUSIC_FRAGMENT");
            // A child counts as missing if there is none under the tag, or if it is not added, or
            // if it is detached.
            final boolean needReplace = sessionFragment == null || !sessionFragment.isAdded() || sessionFragment.isDetached();
            BaseFragment fragment;
            boolean willReplace;
            if (isFeedFm) {
                // Replace when the child is missing or is the other type; for example, an attached
                // MusicPlayerFragment while isFeedFm is true gives willReplace true.
                willReplace = needReplace | !(sessionFragment instanceof MusicAndAudioFragment);
                fragment = MusicAndAudioFragment.newInstance();
            } else {
                willReplace = needReplace | !(sessionFragment instanceof MusicPlayerFragment);
                fragment = MusicPlayerFragment.newInstance();
            }

            if (willReplace) {
                FragmentUtils.replace(getChildFragmentManager(), "TAG_MUSIC_FRAGMENT", fragment, R.id.music_container);
            } else {
                // Reached only when the tagged child is present, attached and already of the
                // wanted type; the new instance then goes through FragmentUtils.add with false.
                FragmentUtils.add(getChildFragmentManager(), "TAG_MUSIC_FRAGMENT", fragment, R.id.music_container, false);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The color is read before tinting, so onDestroyView can restore the same value.
        savedOrientation = WindowUtils.getNavigationBarColor(getActivity());
        ViewAnimations.animateNavigationBarColor(getActivity(), ContextCompat.getColor(getActivity(), R.color.black), 100);
        return inflater.inflate(R.layout.f_music, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.music_progress);
        errorView = view.findViewById(R.id.music_error_view);
        loadConfig();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ViewAnimations.animateNavigationBarColor(getActivity(), savedOrientation, 100);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregisterLocal in onPause.
        configReceiver.registerLocal(new IntentFilter("AppConfigManager.ACTION_CONFIG_CHANGED"));
    }

    @Override
    public void onPause() {
        super.onPause();
        configReceiver.unregisterLocal();
    }

}

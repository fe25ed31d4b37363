/*
 * Shows one trainer's name, captions, placeholder image and description video, and lets the user
 * confirm that trainer. The trainer is rebuilt in onViewCreated from the JSON in the "trainer"
 * argument. Without it, the texts keep their layout values, continue does nothing and no video
 * loads. Continue runs UpdateTrainerTask, and success finishes with RESULT_OK, which makes
 * TrainerFragment finish the selection screen as well. The video is destroyed on pause and
 * reloaded on resume, and connectivity is checked on resume and on play.
 */
package com.norlato.pt.ui.onboarding.trainer;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.user.Trainer;
import com.norlato.core.network.NetworkUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.common.ErrorView;
import com.norlato.pt.ui.common.video.NorlaToVideoView;
import com.norlato.pt.ui.onboarding.ErrorActivity;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.state.TrainerPlaceholder;
import com.norlato.storage.assets.AssetsManager;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.trainer.UpdateTrainerTask;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

public class TrainerInfoFragment extends BaseFragment {

    private Trainer trainer;
    private NorlaToVideoView videoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.f_trainer_info, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() returns the inflated view only once onCreateView has returned, which is why
        // the toolbar is set up here and not earlier.
        setupToolbar();

        Bundle bundle = getArguments();
        if (bundle != null) {
            String trainerJson = bundle.getString("trainer");

            if (trainerJson != null) {
                // Malformed JSON makes Gson throw here.
                trainer = new Gson().fromJson(trainerJson, Trainer.class);
            }
        }

        Button closeButton = view.findViewById( R.id.trainer_info_close_button );
        closeButton.setOnClickListener(v -> {
            new AnalyticsManager.ViewActionEvent("Trainer Info - Back - Tapped").send();
            // Finishes without setting a result, so TrainerFragment sees the default
            // RESULT_CANCELED and keeps its screen open.
            getActivity().finish();
        });

        Button continueButton = view.findViewById( R.id.trainer_info_continue_button );
        continueButton.setOnClickListener(v -> {
            if (trainer == null) {
                return;
            }
            new AnalyticsManager.ViewActionEvent("Trainer Info - Selected")
                    .put("choice", trainer.getKey())
                    .send();

            // On failure an error is shown and the screen stays open for another try.
            getTasks().execute(new UpdateTrainerTask(trainer), new TaskListener<Void>() {
                @Override
                protected void onSuccess(Void aVoid) {
                    super.onSuccess(aVoid);
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }

                @Override
                protected void onFailure(Exception e) {
                    super.onFailure(e);
                    ErrorMessages.showError(getActivity(), e);
                }
            });

            // Runs as soon as the task is queued, whether or not the update later succeeds.
            AssetsManager.getInstance().clearAssetStates();
        });

        if (trainer != null) {
            // Relies on setupToolbar having installed the action bar above.
            getNorlaToActivity().getSupportActionBar().setTitle(trainer.getName());
            TextView title = view.findViewById(R.id.trainer_info_caption_title);
            title.setText(trainer.getDescriptionTitle());

            String text = getString(R.string.trainer_info_select, trainer.getName());
            continueButton.setText(text);

            TextView description = view.findViewById(R.id.trainer_info_caption_description);
            description.setText(trainer.getDescription());
        }

        ImageView trainerPlaceholderImageView = view.findViewById(R.id.placeholder);
        // Chooses the placeholder per trainer and is called even when trainer is null.
        Picasso.get().load(TrainerPlaceholder.getInstance().getPlaceholderForTrainer(trainer)).into(trainerPlaceholderImageView);

        videoView = view.findViewById(R.id.trainer_info_videoview);
        // A trainer whose description video has no URL shows only the placeholder image.
        if (videoView != null && trainer != null && trainer.getDescriptionVideoUrl().getUrl() != null) {
            // The prepared listener starts playback once the video is ready.
            videoView.setOnPreparedListener(VideoPreparedListener.create(videoView));
            videoView.setOnPlayPauseListener(playPauseListener);

            Uri trainerVideo = Uri.parse(trainer.getDescriptionVideoUrl().getUrl());
            videoView.loadVideo(trainerVideo, 1);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = getView().findViewById(R.id.toolbar);
        getNorlaToActivity().setSupportActionBar(toolbar);
        getNorlaToActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        showErrorIfOffline();

        if (videoView != null) {
            videoView.reload();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (videoView != null) {
            videoView.destroy();
        }
    }

    private void showErrorIfOffline() {
        if (!NetworkUtils.isConnected()) {
            ErrorActivity.startMe(getContext(), ErrorView.Mode.OFFLINE);
        }
    }

    private NorlaToVideoView.PlayPauseListener playPauseListener = new NorlaToVideoView.PlayPauseListener() {
        @Override
        public void onPlay() {
            new AnalyticsManager.ViewActionEvent("Trainer Info - PlayPause - Tapped")
                    .put("choice", "play")
                    .send();
            showErrorIfOffline();
        }

        @Override
        public void onPause() {
            new AnalyticsManager.ViewActionEvent("Trainer Info - PlayPause - Tapped").put("choice", "pause").send();
        }
    };
}

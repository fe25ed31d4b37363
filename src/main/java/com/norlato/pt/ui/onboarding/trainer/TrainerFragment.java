/*
 * Shows trainers in a two-column grid under an intro video and saves the one the user picks. Each
 * resume checks connectivity, reloads the video and fetches trainers with GetTrainersTask into
 * TrainerAdapter; a failed fetch shows an alert that finishes the activity when closed. The first
 * tap on a tile selects it through the adapter callback, which stores it in UserSavedState and
 * selectedTrainer and enables continue, and a second tap on the same tile opens
 * TrainerInfoActivity. Continue finishes with RESULT_OK directly when the pick equals the current
 * trainer id, otherwise only after UpdateTrainerTask succeeds.
 */
package com.norlato.pt.ui.onboarding.trainer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.AppConfig;
import com.norlato.api.domain.user.Trainer;
import com.norlato.core.network.NetworkUtils;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.core.ui.ProgressDialogFragment;
import com.norlato.player.exception.PlaybackException;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.common.ErrorView;
import com.norlato.pt.ui.common.video.NorlaToVideoView;
import com.norlato.pt.ui.onboarding.ErrorActivity;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.state.AppConfigManager;
import com.norlato.state.UserSavedState;
import com.norlato.storage.assets.AssetsManager;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.trainer.GetTrainersTask;
import com.norlato.tasks.trainer.UpdateTrainerTask;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class TrainerFragment extends BaseFragment {

    private Button continueButton;
    private RecyclerView recyclerView;
    private TrainerAdapter adapter;
    private NorlaToVideoView videoView;

    /**
     * Fragment-side copy of the adapter's selection, set by the select callback; reloadData hands
     * it back to the adapter after each fetch so the highlight and button survive new items.
     */
    private Trainer selectedTrainer = null;
    /**
     * Id of the trainer the user already has; null when the arguments carry none.
     */
    private String currentTrainerId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey(TrainerActivity.CURRENT_TRAINER_ID)) {
            currentTrainerId = getArguments().getString(TrainerActivity.CURRENT_TRAINER_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_trainer,container, false);

        initViews(view);

        return view;
    }

    private void initViews(View view) {
        continueButton = view.findViewById( R.id.trainer_continue_button );
        // Reads the selection from the adapter attached to the list, which happens only after the
        // first successful fetch, so taps before that do nothing.
        continueButton.setOnClickListener(_view -> {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                onTrainerChosen(((TrainerAdapter) recyclerView.getAdapter()).getSelectedTrainer());
            }
        });

        recyclerView = view.findViewById(R.id.trainer_recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),2));
        // The adapter constructor may fire this callback at once with the saved onboarding
        // trainer, so continueButton must already be assigned above.
        adapter = new TrainerAdapter(this, trainer -> {
            UserSavedState.setOnboardingTrainer(trainer);
            selectedTrainer = trainer;
            continueButton.setEnabled(true);
            continueButton.setText(getString(R.string.trainer_info_select, trainer.getName()));
        });
        // The constructor's callback has already copied any saved trainer into selectedTrainer, so
        // this keeps the adapter's value; with nothing saved both stay null.
        adapter.setSelectedTrainer(selectedTrainer);

        ImageView trainerPlaceholderImageView = view.findViewById(R.id.placeholder);
        Picasso.get().load(R.drawable.trainers_placeholder).into(trainerPlaceholderImageView);

        videoView = view.findViewById(R.id.trainer_videoview);
        // Starts playback as soon as the video is prepared, with no user tap.
        videoView.setOnPreparedListener(() -> videoView.play());
        videoView.setOnPlayPauseListener(playPauseListener);
        // Only a PlaybackException pauses the video; other errors are ignored here.
        videoView.setOnErrorListener((e) -> {
            if (e instanceof PlaybackException) {
                videoView.pause();
            }
        });
    }

    @Override
    protected void onViewReady(View view) {
        super.onViewReady(view);
        if (videoView != null) {
            AppConfig.NorlaToConfig config = AppConfigManager.getInstance().getConfig();
            // No intro video is loaded while the config is missing or has no select-trainer video
            // (none given, or one without a URL).
            if (config != null && config.getSelectTrainerVideo() != null
                    && config.getSelectTrainerVideo().getVideo().getUrl() != null) {
                Uri video = Uri.parse(config.getSelectTrainerVideo().getVideo().getUrl());
                videoView.loadVideo(video, 1);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Only opens the offline screen; the video reload and trainer fetch below still run.
        showErrorIfOffline();
        if (videoView != null) {
            // onPause destroys the video, so it must be reloaded on every resume, including the
            // return from the info screen.
            videoView.reload();
        }

        reloadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disabled on every pause; it comes back only when a fetch finds a selection or the user
        // taps a tile.
        continueButton.setEnabled(false);
        if (videoView != null) {
            videoView.destroy();
        }
    }

    @Override
    public void reloadData() {
        super.reloadData();

        getTasks().execute(new GetTrainersTask(), new TaskListener<GetTrainersTask.TrainerList>() {
            @Override
            protected void onSuccess(GetTrainersTask.TrainerList trainerList) {
                super.onSuccess(trainerList);
                adapter.setItems(trainerList.trainers);
                // Reapplied after the items are replaced so the highlighted tile matches
                // selectedTrainer, for example after returning from the info screen.
                adapter.setSelectedTrainer(selectedTrainer);
                // Attaching here is what lets the continue click handler reach the adapter.
                recyclerView.setAdapter(adapter);
                if (selectedTrainer != null) {
                    continueButton.setEnabled(true);
                }
            }

            @Override
            protected void onFailure(Exception e) {
                super.onFailure(e);
                videoView.pause();
                // Cancelling and dismissing the alert both finish the activity, so the screen
                // never stays open with an empty grid.
                new AlertDialogFragment.AlertBuilder()
                        .setMessage(ErrorMessages.getErrorMessage(getContext(), e))
                        .setCancelListener(() -> {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        })
                        .setDismissListener(() -> {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        })
                        .build()
                        .showInManager(getFragmentManager());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmation from the info screen counts; any other request code or a cancelled
        // result leaves this screen open with the selection kept.
        if (requestCode == TrainerInfoActivity.TRAINER_SELECTED_CODE && resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    private void showErrorIfOffline() {
        if (!NetworkUtils.isConnected()) {
            ErrorActivity.startMe(getContext(), ErrorView.Mode.OFFLINE);
        }
    }

    private void onTrainerChosen(Trainer trainer) {
        new AnalyticsManager.ViewActionEvent("Trainer - Next - Tapped").send();

        // Example: with current id "a" and a pick with id "a", no update runs; with current id
        // null, every pick runs UpdateTrainerTask.
        if (trainer.getId().equals(currentTrainerId)) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else {
            // The progress dialog is hidden on both outcomes; on failure the activity stays open
            // so the user can retry.
            getTasks().execute(new UpdateTrainerTask(trainer), new TaskListener<Void>() {

                @Override
                protected void onStart() {
                    ProgressDialogFragment.showProgress(getNorlaToActivity());
                }

                @Override
                protected void onSuccess(Void aVoid) {
                    ProgressDialogFragment.hideProgress(getNorlaToActivity());
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }

                @Override
                protected void onFailure(Exception e) {
                    ProgressDialogFragment.hideProgress(getNorlaToActivity());
                    ErrorMessages.showError(getActivity(), e);
                }
            });

            // Runs as soon as the task is queued, whether or not the update later succeeds.
            AssetsManager.getInstance().clearAssetStates();
        }
    }

    /**
     * Logs play and pause taps, and a play also checks connectivity, since playback needs the
     * network.
     */
    private NorlaToVideoView.PlayPauseListener playPauseListener = new NorlaToVideoView.PlayPauseListener() {
        @Override
        public void onPlay() {
            new AnalyticsManager.ViewActionEvent("Trainer - PlayPause - Tapped")
                    .put("choice", "play")
                    .send();
            showErrorIfOffline();
        }

        @Override
        public void onPause() {
            new AnalyticsManager.ViewActionEvent("Trainer - PlayPause - Tapped")
                    .put("choice", "pause")
                    .send();
        }
    };

    /**
     * ================================================================================================================
     * Inner classes
     * ================================================================================================================
     */

    private static class TrainerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final TrainerSelectListener onTrainerSelectFragmentCallback;
        /**
         * Used to start the info screen so its result returns to this fragment's onActivityResult.
         */
        private TrainerFragment fragment;
        /**
         * Compared with isSameTrainer rather than equals, both for the second-tap check and for
         * the highlight.
         */
        private Trainer selectedTrainer = null;
        private final List<Trainer> items = new ArrayList<Trainer>();

        /**
         * One listener is shared by every tile. The fragment callback runs first on each tap, so a
         * second tap also re-saves the trainer and refreshes the button text.
         */
        private final TrainerSelectListener onTrainerSelectListener = new TrainerSelectListener() { // listen to onClicks here
            @Override
            public void onTrainerSelected(Trainer trainer) {
                new AnalyticsManager.ViewActionEvent("Trainer - TrainerTile - Tapped")
                        .put("choice", trainer.getKey())
                        .send();
                onTrainerSelectFragmentCallback.onTrainerSelected(trainer);
                // Example: tapping A selects A and rebinds every row; tapping A again opens its
                // info screen without changing the selection.
                if (selectedTrainer != null && trainer.isSameTrainer(selectedTrainer)) { // if user selected the current trainer
                    TrainerInfoActivity.startMe(fragment, trainer);
                } else {
                    selectedTrainer = trainer;
                    notifyDataSetChanged();
                }
            }
        };

        /**
         * Restores the trainer saved in UserSavedState as the initial selection and reports it to
         * the fragment before any items are loaded.
         */
        TrainerAdapter(TrainerFragment fragment, TrainerSelectListener onTrainerSelectFragmentCallback) {
            this.fragment = fragment;
            this.onTrainerSelectFragmentCallback = onTrainerSelectFragmentCallback;

            Trainer trainer = UserSavedState.getOnboardingTrainer();
            if (trainer != null) {
                selectedTrainer = trainer;
                onTrainerSelectFragmentCallback.onTrainerSelected(selectedTrainer);
                this.onTrainerSelectFragmentCallback.onTrainerSelected(selectedTrainer);
            }
        }

        void setItems(List<Trainer> items) {
            this.items.clear();
            // Copies the list, so later changes to the caller's list do not affect the grid; a
            // null list throws from the ArrayList copy.
            this.items.addAll(new ArrayList<>(items));
            notifyDataSetChanged();
        }

        void setSelectedTrainer(Trainer trainer) {
            this.selectedTrainer = trainer;
        }

        Trainer getSelectedTrainer() {
            return selectedTrainer;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TrainerTileView trainerView = TrainerTileView.create(parent.getContext());
            return new TrainerViewHolder(trainerView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder != null) {
                TrainerViewHolder holder = (TrainerViewHolder) viewHolder;
                Trainer item = items.get(position);
                holder.setTrainer(item, onTrainerSelectListener);
                // With no selection, setSelected is not called, so the tile keeps the look it
                // already has.
                if (selectedTrainer != null && item != null) {
                    holder.trainerView.setSelected(item.isSameTrainer(selectedTrainer));
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private static class TrainerViewHolder extends RecyclerView.ViewHolder {
            private TrainerTileView trainerView;

            TrainerViewHolder(TrainerTileView trainerView) {
                super(trainerView);
                this.trainerView = trainerView;
            }

            void setTrainer(Trainer trainer, TrainerSelectListener onTrainerSelectListener) {
                trainerView.setTrainer(trainer);
                trainerView.setOnTrainerSelectListener(onTrainerSelectListener);
            }
        }
    }

    /**
     * Used both as the fragment's callback and as each tile's click listener.
     */
    interface TrainerSelectListener {
        void onTrainerSelected(Trainer trainer);
    }

    /**
     * Packs the current trainer id and extra launch arguments into the fragment's arguments
     * bundle.
     */
    public static class TrainerFragmentBuilder {
        private String trainerId;
        private Bundle extras;

        TrainerFragmentBuilder() {}

        TrainerFragmentBuilder setTrainerId(String trainerId) {
            this.trainerId = trainerId;
            return this;
        }

        TrainerFragmentBuilder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        TrainerFragment build() {
            TrainerFragment fragment = new TrainerFragment();
            Bundle args = new Bundle();
            // A null id is not stored, so onCreate leaves currentTrainerId null.
            if (trainerId != null) {
                args.putString(TrainerActivity.CURRENT_TRAINER_ID, trainerId);
            }
            if (extras != null) {
                // Applied after the id, so an extras entry under CURRENT_TRAINER_ID replaces the
                // id set by setTrainerId.
                args.putAll(extras);
            }
            fragment.setArguments(args);
            return fragment;
        }
    }
}

/*
 * Shows the fit test preview screen: a trainer preview video, an info header, the session's
 * component list, a download progress bar and a start button that only becomes active once
 * showReadyState runs. Work reaches it through overridden callbacks: components arrive in
 * onComponentsReceived, asset download progress fills the bar, and onCancelled and onFinished
 * pause or resume the video. Two flags decide whether a prepared video starts: playing holds the
 * user's last play or pause choice, and stopped is true while playback has been cancelled. The
 * video is reloaded on every resume and destroyed on every pause.
 */
package com.norlato.pt.ui.session.preview;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.assets.SessionAssetProgress;
import com.norlato.api.domain.user.Trainer;
import com.norlato.core.network.NetworkUtils;
import com.norlato.core.ui.WindowUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.common.ErrorView;
import com.norlato.pt.ui.common.LoadingView;
import com.norlato.pt.ui.common.video.NorlaToVideoView;
import com.norlato.pt.ui.onboarding.ErrorActivity;
import com.norlato.pt.ui.session.ComponentPreviewActivity;
import com.norlato.pt.ui.session.SessionComponentsAdapter;
import com.norlato.state.TrainerPlaceholder;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The Fragment for displaying a session preview for the fit test.
 */
public class FitTestSessionPreviewFragment extends BaseSessionPreviewFragment {

    private ProgressBar progressBar;

    private LoadingView loadingView;
    private RecyclerView componentsView;
    private NorlaToVideoView videoView;
    private Button startButton;
    /**
     * Starts true so the video plays as soon as it is first prepared; afterwards it holds the
     * user's last play or pause tap, which the prepared listener and onFinished both respect.
     */
    private boolean playing = true;
    /**
     * Set by onCancelled and cleared by onFinished; while true, a video that finishes preparing is
     * not started.
     */
    private boolean stopped;
    private NorlaToVideoView.PlayPauseListener playPauseListener = new NorlaToVideoView.PlayPauseListener() {
        @Override
        public void onPlay() {
            new AnalyticsManager.ViewActionEvent("FitTest Session Preview - PlayPause - Tapped")
                    .put("choice", "play")
                    .send();
            playing = true;
            // Each user play tap also checks connectivity and opens the offline error screen when
            // there is no network.
            showNetworkErrorDialog();
        }

        @Override
        public void onPause() {
            new AnalyticsManager.ViewActionEvent("FitTest Session Preview - PlayPause - Tapped")
                    .put("choice", "pause")
                    .send();
            playing = false;
        }
    };
    private List<SessionComponent> components;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_fit_test_session_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        componentsView = view.findViewById(R.id.session_preview_components_view);
        SessionComponentsAdapter adapter = new SessionComponentsAdapter();
        adapter.setLightThemed( false );
        adapter.setClickable(true);
        componentsView.setAdapter(adapter);
        // Rest entries are ignored; any other tap pauses the video before opening the move preview
        // so it does not keep playing behind it. Analytics are sent only when both the session and
        // the move are known, but the preview opens either way.
        adapter.setOnItemClickListener(component -> {
            if (component != null && !component.isRest()) {
                if (videoView != null) {
                    videoView.pause();
                }
                if (getSession() != null && component.getMove() != null) {
                    AnalyticsManager.EventBuilder event = new AnalyticsManager.ViewActionEvent("FitTest Session Preview - Move Preview - Tapped")
                            .put("session_id", getSession().getId())
                            .put("session_name", getSession().getName())
                            .put("move_id", component.getMove().getId())
                            .put("move_name", component.getMove().getName());
                    event.send();
                }
                ComponentPreviewActivity.startMe(getActivity(), getSession(), component);
            }
        });

        ImageView placeholderView = view.findViewById(R.id.placeholder);
        Picasso.get().load(TrainerPlaceholder.getInstance().getCurrentTrainerPlaceholder()).into(placeholderView);

        videoView = view.findViewById(R.id.fit_test_video_view);
        // Plays only if playback has not been cancelled and the user has not paused; otherwise the
        // video stays prepared but idle.
        videoView.setOnPreparedListener(() -> {
            if (!stopped && playing) {
                videoView.play();
            }
        });
        videoView.setOnPlayPauseListener( playPauseListener );

        FitTestInfoHeaderView headerView = view.findViewById(R.id.fit_test_info_header);
        headerView.setSession( getSession() );

        view.findViewById(R.id.fit_test_skip_button).setOnClickListener(v -> getActivity().onBackPressed());
        // Only looked up here; its label, enabled state and click handler are set in
        // showReadyState.
        startButton = view.findViewById(R.id.fit_test_start_button);

        loadingView = view.findViewById(R.id.session_preview_components_progress);
        loadingView.setText(R.string.session_preview_loading_components);

        progressBar = view.findViewById(R.id.fit_test_progress_bar);

        setupToolbar2( view );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPause, which destroys the video, so the video is rebuilt each time the
        // fragment returns to the foreground.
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

    /**
     * Pushes the title below the status bar, installs the layout's toolbar (kept in the inherited
     * toolbar field) as the activity's action bar without an up arrow, and forwards toolbar taps
     * to the video view as if the video itself had been tapped.
     */
    private void setupToolbar2(View view) {
        TextView topView = view.findViewById( R.id.session_preview_title );
        WindowUtils.addStatusBarTopMargin(topView);

        toolbar = view.findViewById( R.id.toolbar );
        if(toolbar != null) {

            NorlaToActivity activity = getNorlaToActivity();
            activity.setSupportActionBar(toolbar);

            ActionBar actionBarSupport = activity.getSupportActionBar();
            if(actionBarSupport != null) {
                actionBarSupport.setDisplayHomeAsUpEnabled(false);
            }

            toolbar.setOnClickListener(v -> videoView.onClick(videoView));
        }
    }

    @Override
    protected void setPreviewVideo(final Trainer trainer) {
        super.setPreviewVideo(trainer);
        // The parent's handling runs first; a video is loaded only when the trainer provides a fit
        // test preview URL.
        if (trainer != null && trainer.getFitTestPreviewVideoUrl() != null) {
            Uri videoUri = Uri.parse(trainer.getFitTestPreviewVideoUrl().getUrl());
            videoView.loadVideo(videoUri, 1);
        }
    }

    @Override
    public void onComponentsReceived(List<SessionComponent> components) {
        super.onComponentsReceived(components);
        loadingView.hide();

        // Only the first non-null list is kept, so the adapter is filled and animated in once and
        // later deliveries are ignored. A null delivery leaves the field null, so a later call can
        // still fill it. The loading view is hidden on every call.
        if (this.components == null) {
            this.components = components;
            showComponents();
        }
    }

    private void showComponents() {

        // Skips all work once the fragment has left its activity, where getContext would return
        // null.
        if (!isAdded() || isDetached()) {
            return;
        }

        if (components != null) {
            ((SessionComponentsAdapter) componentsView.getAdapter()).setComponents(components);
            if (loadingView != null) {
                loadingView.hide();
            }

            // Slides the list in from the bottom with a decelerating curve while fading it to full
            // opacity.
            Animation animation = AnimationUtils.makeInChildBottomAnimation(getContext());
            animation.setInterpolator(new DecelerateInterpolator());
            componentsView.startAnimation(animation);
            componentsView.animate().alpha(1);

        } else {
            // With no components yet, the loading indicator stays visible.
            if (loadingView != null) {
                loadingView.show();
            }
        }
    }

    @Override
    public void onDownloadingStateChanged(final SessionAssetProgress progress) {
        if (! isAdded() || isDetached()) {
            return;
        }

        if (progressBar != null) {
            SessionAssetProgress singleAssetProgress = progress;
            int assetSize = singleAssetProgress.getBytesToDownload();
            // Turns loaded bytes into a fraction of the asset size and scales it to the bar's
            // maximum: 250 of 1000 bytes with a maximum of 100 gives 25. With zero bytes to
            // download, the float division yields infinity or NaN instead of throwing.
            float factor = ((1.0f * singleAssetProgress.getLoadedBytes()) / assetSize) * 1.0f;
            progressBar.setProgress((int) (factor * progressBar.getMax()));
        }
    }

    @Override
    protected void showReadyState() {
        // Does nothing before the view exists; otherwise fills the bar to its maximum and enables
        // the start button, whose click starts the session.
        if (startButton != null) {
            progressBar.setProgress(progressBar.getMax());
            startButton.setEnabled(true);
            startButton.setText(R.string.session_preview_fit_test_button_start);
            startButton.setOnClickListener(v -> startSession());
        }
    }

    @Override
    public void onCancelled() {
        // Marks playback as cancelled so a video that finishes preparing in the meantime does not
        // start on its own.
        stopped = true;
        videoView.pause();
    }

    @Override
    public void onFinished() {
        stopped = false;
        // Resumes only if the user's last choice was play, so a manual pause survives the
        // interruption.
        if (playing) {
            videoView.play();
        }
    }

    private void showNetworkErrorDialog() {
        // Opens the offline error activity, and only when no network connection is reported.
        if (!NetworkUtils.isConnected()) {
            ErrorActivity.startMe(getContext(), ErrorView.Mode.OFFLINE);
        }
    }
}

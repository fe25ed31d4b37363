/*
 * Shows a preview of the move components of a session, template or shell one at a time, with a
 * video, category title, move name, bullet list and a next button that steps forward through the
 * list. onCreate restores the saved position and pause flag, reads the intent extras, binds the
 * views and calls reloadData. reloadData picks a task by whichever of the session, template or
 * shell id is set, checked in that order, and loads only MOVE components. The result is optionally
 * narrowed by the parcelled ComponentFilter, and showCurrentComponent picks the position, seeking
 * the requested component once. setComponent fills the views when the config cache delivers
 * categories, and the video asset is applied only if its URL still matches the current preview.
 */
package com.norlato.pt.ui.session;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.Category;
import com.norlato.api.domain.session.Move;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.SessionDescriptor;
import com.norlato.api.domain.session.assets.AssetInfo;
import com.norlato.api.domain.session.shell.SessionShell;
import com.norlato.core.collections.ListFilters;
import com.norlato.core.file.ExternalStorageUnavailableException;
import com.norlato.core.logging.Logger;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.core.utils.DimensionUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToBaseActivity;
import com.norlato.pt.ui.common.video.NorlaToVideoView;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.pt.ui.utils.SingleEndAnimatorListener;
import com.norlato.state.ConfigCache;
import com.norlato.storage.assets.AssetsManager;
import com.norlato.storage.assets.exceptions.InsufficientSpaceException;
import com.norlato.tasks.BackoffRetryPolicy;
import com.norlato.tasks.CacheableTask;
import com.norlato.tasks.CannotExecuteException;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.session.GetShellComponentsTask;
import com.norlato.tasks.sessions.ComponentList;
import com.norlato.tasks.sessions.SessionComponentsTask;
import com.norlato.tasks.template.GetTemplateComponentsTask;

import java.util.EnumSet;
import java.util.List;

/**
 * Activity displaying the preview for some component
 */
public class ComponentPreviewActivity extends NorlaToBaseActivity {
    private static final String TAG = ComponentPreviewActivity.class.getSimpleName();

    /**
     * Extra key for a Parcelable ComponentFilter; when the extra is absent the filter is null and
     * every loaded move is shown.
     */
    private static final String EXTRA_COMPONENT_FILTER = "ComponentPreviewActivity.EXTRA_COMPONENT_FILTER";

    /**
     * Saved-state key for the current index; restoreState reads it back with a default of 0.
     */
    private static final String EXTRA_CURRENT_COMPONENT = "ComponentPreviewActivity.CURRENT_COMPONENT";
    /**
     * Saved-state key for isCurrentVideoPaused, so a recreated activity keeps a paused video
     * paused instead of autoplaying it.
     */
    private static final String IS_VIDEO_PAUSED = "ComponentPreviewActivity.IS_VIDEO_PAUSED";
    private String templateId;
    private String templateName;
    private View emptyView;
    private View nextButton;
    private View closeButton;
    private ProgressBar progressBar;
    private View contentContainer;
    private TextView titleTextView;
    private TextView moveTitleTextView;
    private ListView bulletsListView;
    /**
     * Filled from intent extras. moveId is sent only by the shell variant of startMe, and
     * componentId is cleared once its component is found so the seek happens only once.
     */
    private String sessionId, sessionName, shellId, moveId, componentId;

    /**
     * Loaded and possibly filtered list; null until the first load finishes, and entries may be
     * null.
     */
    private List<SessionComponent> components;
    /**
     * Index into components; updateCurrentComponentPosition clamps it to the last index before
     * each use.
     */
    private int currentComponentPosition = 0;
    private NorlaToVideoView videoView;
    /**
     * Compared with the URL of each loaded asset so that a late result for an earlier component is
     * ignored.
     */
    private String currentPreviewUrl;
    private boolean isCurrentVideoPaused;
    /**
     * False while an asset load is running and true only after the matching asset arrives; onPause
     * uses it so a video that never loaded is not recorded as paused.
     */
    private boolean isCurrentVideoLoaded;
    private ComponentFilter filter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_session_component_preview);
        // Saved state is restored before the extras are read and the views bound; reloadData runs
        // last because it needs both the ids and the views.
        restoreState(savedInstanceState);
        injectExtras();
        initViews();
        reloadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Logs the move that is on screen when the activity is destroyed, using the current
        // position.
        trackDismissButton();
    }

    private void restoreState(Bundle savedInstance) {
        if (savedInstance != null) {
            currentComponentPosition = savedInstance.getInt(EXTRA_CURRENT_COMPONENT, 0);
            isCurrentVideoPaused = savedInstance.getBoolean(IS_VIDEO_PAUSED);
        }
    }

    private void injectExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            sessionId = extras.getString("SESSION_ID");
            sessionName = extras.getString("SESSION_NAME");
            templateId = extras.getString("TEMPLATE_ID");
            templateName = extras.getString("TEMPLATE_NAME");
            shellId = extras.getString("SHELL_ID");
            moveId = extras.getString("MOVE_ID");
            componentId = extras.getString("COMPONENT_ID");
            filter = extras.getParcelable(EXTRA_COMPONENT_FILTER);
            // The requested component id is removed from the intent. Without this, a recreated
            // activity would seek back to that component and override the position restored from
            // saved state.
            extras.remove("COMPONENT_ID");
            getIntent().replaceExtras(extras);
        }
    }

    private void initViews() {
        contentContainer = findViewById(R.id.session_components_content_container);
        titleTextView = findViewById(R.id.session_components_title);
        moveTitleTextView = findViewById(R.id.session_components_component_title);
        videoView = findViewById(R.id.session_component_video_view);
        progressBar = findViewById(R.id.session_components_progress);
        emptyView = findViewById(R.id.session_components_empty_view);
        bulletsListView = findViewById(R.id.session_components_bullets_list);

        nextButton = findViewById(R.id.session_components_next_move);
        nextButton.setOnClickListener(v -> {
            // Bounds check before get, because the list may still be null or shorter than the
            // position. The analytics event is sent only for components that have a move.
            if (components != null && components.size() > currentComponentPosition) {
                SessionComponent component = components.get(currentComponentPosition);
                if (component.getMove() != null) {
                    new AnalyticsManager.ViewActionEvent("Move Preview - Next - Tapped")
                            .put("move_id", component.getMove().getId())
                            .put("move_name", component.getMove().getName())
                            .send();
                }
            }
            showNextComponent();
        });

        closeButton = findViewById(R.id.session_components_close);
        closeButton.setOnClickListener(v -> finish());
    }

    private void showNextComponent() {
        // Disabled so repeated taps during the transition cannot advance twice; the end of
        // animateContentIn re-enables it.
        nextButton.setEnabled(false);
        videoView.stop();
        // Cleared so that the next component's video starts playing instead of inheriting the
        // paused flag.
        isCurrentVideoPaused = false;
        animateSwitchToNext();
    }

    @Override
    public void reloadData() {
        super.reloadData();
        CacheableTask componentsTask = null;

        // The first non-empty id wins. For example, when both a session id and a template id are
        // present, only the session's components are loaded.
        if (!TextUtils.isEmpty(sessionId)) {
            componentsTask = new SessionComponentsTask(sessionId, EnumSet.of(SessionComponent.ComponentType.MOVE));
        } else if (!TextUtils.isEmpty(templateId)) {
            componentsTask = new GetTemplateComponentsTask(templateId, EnumSet.of(SessionComponent.ComponentType.MOVE));
        } else if (!TextUtils.isEmpty(shellId)) {
            componentsTask = new GetShellComponentsTask(shellId, EnumSet.of(SessionComponent.ComponentType.MOVE));
        }

        if (componentsTask == null) {
            // With no id there is nothing to load, so a generic error message built from a plain
            // Exception is shown and the activity closes.
            Exception exception = new Exception();
            String message = ErrorMessages.getErrorMessage(this, exception);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Failed loads are retried with a backoff policy before onFailure is reached.
        componentsTask.retryPolicy(new BackoffRetryPolicy());
        //noinspection unchecked
        getTaskManager().execute(componentsTask, new TaskListener<ComponentList>() {
            @Override
            protected void onSuccess(ComponentList result) {
                super.onSuccess(result);
                onLoadFinished(result);
            }

            @Override
            protected void onFailure(Exception e) {
                super.onFailure(e);
                // A CannotExecuteException is ignored, and the activity stays open without a
                // message; any other failure shows a toast and closes it.
                if (!(e instanceof CannotExecuteException)) {
                    Toast.makeText(ComponentPreviewActivity.this, ErrorMessages.getErrorMessage(ComponentPreviewActivity.this, e), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });

    }

    private void onLoadFinished(ComponentList result) {
        // With a filter, only the components its test accepts are kept. If filtering leaves none,
        // showCurrentComponent closes the activity.
        components = filter == null ? result.components : ListFilters.filter(result.components, filter);
        showCurrentComponent();
    }

    private void showCurrentComponent() {
        // precondition check
        if (components == null || components.size() == 0) {
            finish();
            return;
        }
        updateCurrentComponentPosition();
        final int length = components.size();
        final SessionComponent component = components.get(currentComponentPosition);
        // A null entry is skipped through the same animate-and-increment path that the next button
        // uses.
        if (component == null) {
            Logger.warn(TAG, "Try open component #%s, but it is null. Size of components: %s", currentComponentPosition, length);
            // in this case we try to open next component
            showNextComponent();
        } else {
            setComponent(component);
        }


    }

    private void setComponent(SessionComponent component) {
        Move move = component.getMove();
        // A component without a move leaves the screen as it is and sends no analytics.
        if (move == null) return;

        new AnalyticsManager.ViewActionEvent("Move Preview - Presented")
                .put("move_id", move.getId())
                .put("move_name", move.getName())
                .send();

        // The views are filled inside the config listener because the move's category title and
        // colour come from the config, which is looked up by the move's category.
        ConfigCache.getInstance().addListener(config -> {
            Category exerciseCategory = config.get(move.getCategory());
            updateTitle(exerciseCategory);
            updateMoveTitle(component);
            updateBulletList(move);
            updateNextButtonState();
            updateVideoView(component, move);
        });
    }

    private void updateVideoView(SessionComponent component, Move move) {
        if (!TextUtils.isEmpty(component.getPreviewUrl())) {
            videoView.setContentDescription(getString(R.string.accessibility_session_preview_move_preview_video, move.getName()));
            currentPreviewUrl = component.getPreviewUrl();
            // show loading state
            if (!isCurrentVideoPaused) {
                showLoadingState();
            } else if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            // The content is revealed while the asset is still loading, so the spinner or empty
            // view shows inside it.
            animateContentIn();
            AssetsManager.getInstance().loadAssetFromUrl(
                    component.getPreviewUrl(),
                    sessionId, sessionName, templateId, templateName,
                    new TaskListener<AssetInfo>() {
                        @Override
                        protected void onStart() {
                            super.onStart();
                            isCurrentVideoLoaded = false;
                        }

                        @Override
                        public void onSuccess(AssetInfo result) {
                            super.onSuccess(result);
                            // Results for any other URL are dropped, for example a download that
                            // finishes after the user has moved to the next component; a null
                            // result is dropped too.
                            if (result != null && currentPreviewUrl.equals(result.getUrl())) {
                                isCurrentVideoLoaded = true;
                                showVideoView(result);
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            super.onFailure(e);
                            showEmptyState();
                            // Error UI appears only while the activity is not paused.
                            // Storage-space and storage-availability errors show a dialog and keep
                            // the preview open; any other error closes it with a toast.
                            if (!isPaused()) {
                                String message = ErrorMessages.getErrorMessage(ComponentPreviewActivity.this, e);
                                if (e instanceof InsufficientSpaceException || e instanceof ExternalStorageUnavailableException) {
                                    AlertDialogFragment.showInActivity(ComponentPreviewActivity.this, message);
                                } else {
                                    finish();
                                    Toast.makeText(ComponentPreviewActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
        } else {
            // A component with no preview URL shows the empty view and still animates the content
            // in.
            showNoFoundPreviewState();
        }
    }

    private void updateBulletList(Move move) {
        List<String> bullets = move.getBullets();
        // If the bullets are null, the previous adapter stays on the list.
        if (bullets != null) {
            BulletAdapter adapter = new BulletAdapter(this, bullets);
            bulletsListView.setAdapter(adapter);
        }
    }

    private void updateMoveTitle(SessionComponent component) {
        moveTitleTextView.setText(component.getName());
    }

    private void updateTitle(Category exerciseCategory) {
        if (exerciseCategory != null) {
            titleTextView.setText(exerciseCategory.getTitle());
            titleTextView.setBackgroundColor(exerciseCategory.getBackgroundColor());
            titleTextView.setVisibility(View.VISIBLE);
        } else {
            titleTextView.setVisibility(View.GONE);
        }
    }

    private void updateNextButtonState() {
        if (nextButton != null) {
            int size = components.size();
            // Next is hidden on the last item; for example, with 3 components it is invisible at
            // position 2 and visible at positions 0 and 1.
            if (currentComponentPosition == size - 1) {
                nextButton.setVisibility(View.INVISIBLE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateCurrentComponentPosition() {
        int size = components.size();
        // if we have component id in extras - we need to select correct component
        if (!TextUtils.isEmpty(componentId)) {
            for (int i = 0; i < size; i++) {
                SessionComponent component = components.get(i);
                // move id will be set for shell here ( only for shell )
                if (moveId != null && component != null && component.getMove().getId().equals(moveId)) {
                    currentComponentPosition = i;
                    componentId = null;
                    break;
                } else if (component != null && componentId != null && componentId.equals(component.getId())) {
                    currentComponentPosition = i;
                    componentId = null;
                    break;
                }
            }
        }
        // protection from positions bigger than the last component index
        if (currentComponentPosition > size - 1) {
            currentComponentPosition = size - 1;
        }
    }


    private void showVideoView(AssetInfo result) {
        ViewAnimations.fadeInAfter(videoView, 250);
        // The empty view and spinner are hidden only once the player reports it is prepared, so
        // the spinner covers the time before the video is ready.
        videoView.setOnPreparedListener(() -> {
            emptyView.setVisibility(View.INVISIBLE);
            ViewAnimations.fadeOut(progressBar);
        });
        String path = result.getFilePath();
        // An asset without a local file path shows the empty view instead of the player.
        boolean hasFile = path != null;
        videoView.setVisibility(hasFile ? View.VISIBLE : View.INVISIBLE);
        emptyView.setVisibility(hasFile ? View.GONE : View.VISIBLE);
        if (!hasFile) {
            ViewAnimations.fadeOut(progressBar);
        } else {
            videoView.setUri(Uri.parse(path));
            // The video autoplays only when the user had not paused it and the activity is in the
            // foreground; otherwise it is loaded paused.
            if (!isCurrentVideoPaused && !isPaused()) {
                videoView.play();
            } else {
                videoView.pause();
            }
        }
    }

    private void showLoadingState() {
        ViewAnimations.fadeIn(progressBar);
        emptyView.setVisibility(View.INVISIBLE);
        videoView.setVisibility(View.INVISIBLE);
    }

    private void showEmptyState() {
        ViewAnimations.fadeOut(progressBar);
        emptyView.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.INVISIBLE);
    }

    private void animateContentIn() {
        animateContent(true, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The next button's visibility is set as the reveal starts, because
                // animateSwitchToNext hid it.
                updateNextButtonState();
                closeButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Forcing alpha to 1 lets the next animateContent(false) pass its alpha == 1
                // check.
                contentContainer.setAlpha(1f);
                nextButton.setEnabled(true);
            }
        });

    }

    private void animateSwitchToNext() {
        animateContent(false, new SingleEndAnimatorListener() {
            @Override
            protected void onAnimationEndOnce(Animator animation) {
                super.onAnimationEndOnce(animation);
                // Alpha 0 lets the following animateContentIn pass its alpha == 0 check; the
                // position is then advanced and the next component shown.
                contentContainer.setAlpha(0);
                currentComponentPosition++;
                nextButton.setVisibility(View.INVISIBLE);
                showCurrentComponent();
            }
        });

    }

    private void animateContent(boolean animateIn, Animator.AnimatorListener listener) {
        // The animation runs only when the container is attached and its alpha is in the opposite
        // state (0 before showing, 1 before hiding); otherwise nothing runs and the listener is
        // not called.
        if (contentContainer != null
                && contentContainer.isAttachedToWindow()
                && ((contentContainer.getAlpha() == 0f && animateIn)
                || (contentContainer.getAlpha() == 1f && !animateIn))) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                contentContainer.setAlpha(1f);
                // The full radius is the container's diagonal; for example, 1080 by 1920 gives
                // sqrt(1166400 + 3686400), about 2202.9, which is truncated to 2202.
                int maxRadius = (int) Math.sqrt(Math.pow(contentContainer.getHeight(), 2) + Math.pow(contentContainer.getWidth(), 2));
                // The reveal is centred on the next button, found by adding the button's offset,
                // its parent's offset and half the button's size.
                int nextButtonCenterX = (int) (nextButton.getX() + ((View) nextButton.getParent()).getX() + (nextButton.getWidth() / 2));
                int nextButtonCenterY = (int) (nextButton.getY() + ((View) nextButton.getParent()).getY() + (nextButton.getHeight() / 2));
                int radius = animateIn ? 0 : maxRadius;
                int endRadius = animateIn ? maxRadius : 0;
                Animator animator = ViewAnimationUtils.createCircularReveal(contentContainer, nextButtonCenterX, nextButtonCenterY, radius, endRadius);
                animator.addListener(listener);
                animator.start();
            } else {
                // Before Lollipop, a plain alpha fade to 1 or 0 is used instead of the circular
                // reveal.
                contentContainer.animate().alpha(animateIn ? 1f : 0f).setListener(listener);
            }
        }

    }

    private void showNoFoundPreviewState() {
        ViewAnimations.fadeOut(progressBar);
        videoView.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.VISIBLE);
        animateContentIn();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_CURRENT_COMPONENT, currentComponentPosition);
        outState.putBoolean(IS_VIDEO_PAUSED, isCurrentVideoPaused);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While finishing, the pause state is not recorded, because it will not be restored.
        if (videoView != null && !isFinishing()) {
            // Counts as paused only if the asset had loaded and the video was not playing, so a
            // video that is still loading will play after resume.
            isCurrentVideoPaused = !videoView.isPlaying() && isCurrentVideoLoaded;
            videoView.pause();
        }
    }

    private void trackDismissButton() {
        if (components != null && components.size() > currentComponentPosition) {
            SessionComponent component = components.get(currentComponentPosition);
            if (component != null && component.getMove() != null) {
                new AnalyticsManager.ViewActionEvent("Move Preview - Dismiss - Tapped")
                        .put("move_id", component.getMove().getId())
                        .put("move_name", component.getMove().getName())
                        .send();
            }
        }
    }


    /**
     * Shows each bullet string as a plain TextView; a recycled view is reused and restyled on
     * every call.
     */
    private static class BulletAdapter extends BaseAdapter {

        private final List<String> bullets;
        private final Context context;

        BulletAdapter(Context context, List<String> bullets) {
            this.context = context;
            this.bullets = bullets;
        }

        @Override
        public int getCount() {
            return bullets.size();
        }

        @Override
        public Object getItem(int position) {
            return bullets.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the item id because bullets have no id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            if (convertView != null) {
                textView = (TextView) convertView;
            } else {
                textView = new TextView(context);
            }

            textView.setText(bullets.get(position));
            textView.setLineSpacing(DimensionUtils.dpToPx(2f), 1f);
            textView.setTextAppearance(textView.getContext(), R.style.NorlaTo_TextAppearance_Body1_Dark2);
            textView.setGravity(Gravity.START);

            return textView;
        }

    }

    @Override
    protected boolean willPlayMusic() {
        return true;
    }


    /**
     * Starts the activity to show the preview of the specified component.
     *
     * @param context context.
     * @param session session with the specified component. Must be not <code>null</code> and must have {@link Session#getId() identifier}.
     * @param component specified component. Must be not <code>null</code> and must have {@link SessionComponent#getId() identifier}.
     */
    @SuppressWarnings("unused")
    public static void startMe(Context context, Session session, SessionComponent component) {
        // Delegates with a null filter, so every move component of the session is shown.
        startMe(context, session, component, null);
    }

    /**
     * Starts the activity to show the preview of the specified component.
     *
     * @param context context.
     * @param session session with the specified component. Must be not <code>null</code> and must have {@link Session#getId() identifier}.
     * @param component specified component. Must be not <code>null</code> and must have {@link SessionComponent#getId() identifier}.
     * @param filter components filter.
     */
    public static void startMe(Context context, Session session, SessionComponent component, ComponentFilter filter) {
        // Returns without starting anything when any required argument or id is missing.
        if (context == null || session == null || session.getId() == null || component == null || component.getId() == null) return;

        Intent intent = new Intent(context, ComponentPreviewActivity.class);

        intent.putExtra("SESSION_ID", session.getId());
        intent.putExtra("SESSION_NAME", session.getName());
        intent.putExtra("COMPONENT_ID", component.getId());
        // The filter may be null; the activity then skips filtering.
        intent.putExtra(EXTRA_COMPONENT_FILTER, filter);
        context.startActivity(intent);
    }

    public static void startMe(Context context, SessionDescriptor template, SessionComponent component) {
        // The template variant passes no filter, so all of the template's moves are shown.
        if (context == null || template == null || template.getId() == null || component == null || component.getId() == null) return;

        Intent intent = new Intent(context, ComponentPreviewActivity.class);

        intent.putExtra("TEMPLATE_ID", template.getId());
        intent.putExtra("TEMPLATE_NAME", template.getName());
        intent.putExtra("COMPONENT_ID", component.getId());
        context.startActivity(intent);
    }

    public static void startMe(Context context, SessionShell shell, SessionComponent component) {
        if (context == null || shell == null || shell.getId() == null || component == null || component.getId() == null) return;

        Intent intent = new Intent(context, ComponentPreviewActivity.class);

        intent.putExtra("COMPONENT_ID", component.getId());
        intent.putExtra("SHELL_NAME", shell.getName());
        intent.putExtra("SHELL_ID", shell.getId());
        // MOVE_ID lets updateCurrentComponentPosition find the start component by its move id.
        intent.putExtra("MOVE_ID", component.getMove().getId());
        context.startActivity(intent);
    }


}

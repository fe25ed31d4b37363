/*
 * Drives a session preview screen. bindSession points the NFC beam at the session's web URL, marks
 * the session pending and adjusts music. The lifecycle then runs a SessionDownloader whose
 * callbacks move the floating action button through preparing, percentage, ready, error and
 * Wi-Fi-required states. reloadData pairs that download with a trainer fetch, and a missing
 * trainer can lead to trainer selection both when the trainer result arrives and when the ready
 * button is tapped. The options menu offers music, casting and an abandon dialog, while a delayed
 * runnable may attach a one-time music prompt to the toolbar. A session bound before onCreate gets
 * its downloader there; otherwise startDownload builds one on the next reload.
 */
package com.norlato.pt.ui.session.preview;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;

import com.norlato.api.domain.AppConfig;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.SessionComponentResult;
import com.norlato.api.domain.session.SessionResult;
import com.norlato.api.domain.user.Trainer;
import com.norlato.api.domain.user.User;
import com.norlato.api.domain.session.assets.SessionAssetProgress;
import com.norlato.api.domain.session.timeline.SessionTimeline;
import com.norlato.api.exception.AssetGoneException;
import com.norlato.api.exception.NotFoundException;
import com.norlato.api.exception.UnauthorizedException;
import com.norlato.analytics.AnalyticsManager.ViewActionEvent;
import com.norlato.core.logging.Logger;
import com.norlato.core.threading.ThreadRunner;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.core.ui.WindowUtils;
import com.norlato.core.file.ExternalStorageUnavailableException;
import com.norlato.core.ui.overlay.Overlay;
import com.norlato.core.ui.fab.FloatingActionButton;
import com.norlato.music.MusicController;
import com.norlato.music.MusicSource;
import com.norlato.nfc.NfcController;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.onboarding.trainer.TrainerActivity;
import com.norlato.pt.ui.session.groupfeedback.RemoveFeedbackTakeoverActivity;
import com.norlato.pt.ui.session.music.MusicPlaybackControllerActivity;
import com.norlato.pt.ui.session.player.SessionActivity;
import com.norlato.pt.ui.session.player.cast.MediaRouterActionProvider;
import com.norlato.pt.ui.session.summary.SessionReportActivity;
import com.norlato.pt.ui.utils.PromptBuilder;
import com.norlato.state.ApplicationState;
import com.norlato.state.AppConfigManager;
import com.norlato.state.PurchaseManager;
import com.norlato.state.SessionManager;
import com.norlato.state.SubmissionQueue;
import com.norlato.state.UserSavedState;
import com.norlato.storage.assets.AssetsDownloadManager;
import com.norlato.storage.assets.AssetsManager;
import com.norlato.storage.assets.exceptions.InsufficientSpaceException;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.trainer.GetUserTrainerTask;

import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

/**
 * Base class for session preview screens: toolbar, options menu and session download.
 */
abstract class BaseSessionPreviewFragment extends BaseFragment
		implements SessionDownloader.DownloadListener, PromptBuilder.PromptListener {
	/**
	 * Created with the fragment and enabled in onCreate; bindSession redirects its beam to the
	 * session's web URL when one is present.
	 */
	private final NfcController nfcController = new NfcController();

	/**
	 * Session preview toolbar.
	 */
	protected Toolbar toolbar;

	/**
	 * Session preview floating action button.
	 */
	private FloatingActionButton actionButton;

	/**
	 * Current session.
	 */
	private Session session;

	/**
	 * Session downloader for assets loading.
	 */
	private SessionDownloader downloader;

	/**
	 * Trainer of the current user.
	 */
	protected Trainer user;

	/**
	 * Reassigned from the media-route menu item on every onPrepareOptionsMenu, so it is null until
	 * the menu has been prepared.
	 */
	protected MediaRouterActionProvider mediaRouteProvider;

	protected MediaRouterActionProvider getMediaRouteProvider() {
		return mediaRouteProvider;
	}

	// region Fragment lifecycle

	/**
	 * Returns session bound to the fragment.
	 *
	 * @return Session
	 */
	protected final Session getSession() {
		return session;
	}

	/**
	 * Stores the session and applies its side effects; a null session only sets the field and
	 * refreshes the menu. It does not replace the downloader, so onSessionChanged drops the old
	 * one before calling this.
	 */
	public void bindSession(Session session) {
		this.session = session;

		// With a missing or empty web URL the beam keeps whatever it had before.
		if (session != null && !TextUtils.isEmpty(session.getWebUrl())) {
			nfcController.setAppRecordEnabled(false);
			nfcController.setBeamUri(Uri.parse(session.getWebUrl()));
		}
		// Menu item visibility depends on the session, so the menu is rebuilt; before attachment
		// there is no activity and the step is skipped.
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}

		if (session != null) {
			SessionManager.getInstance().setPendingSession(session);
			final MusicController music = MusicController.getInstance();
			music.setAutoPlay(false);

			// Music is only adjusted when there is no current purchase. A locked session stops it;
			// an unlocked one selects the NorlaTo source. With a purchase, music is left untouched
			// apart from auto-play.
			if (PurchaseManager.getInstance().getCurrentPurchase() == null) {
				if (session.isLocked()) {
					music.stopPlayback();
				} else {
					music.selectSource(MusicSource.NORLATO_SOURCE, false);
				}
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// NFC is enabled against the host activity; the downloader is built here only if
		// bindSession already ran, and startDownload builds it later otherwise.
		nfcController.enable(getActivity());
		if (session != null) {
			downloader = new SessionDownloader(getContext(), session);
			downloader.setListener(this);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupToolbar(view);
		bindActionButton(view);
	}

	protected void openRemoveFeedback() {
		final Context context = getContext();
		if (context != null) {
			RemoveFeedbackTakeoverActivity.startMe(context);
		}
	}

	/**
	 * Removes paused asset downloads globally and cancels the bound session's downloads, so
	 * leaving the preview stops its asset loading.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		AssetsDownloadManager.getInstance().removePausedDownloads();

		if (session != null) {
			AssetsManager.getInstance().cancelSessionDownloads(session.getId());
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// reloadData reaches startDownload, which calls start again and also fetches components;
		// the reload is skipped while the activity is finishing.
		if (downloader != null) {
			downloader.start();
		}
		if (getActivity() != null && !getActivity().isFinishing()) {
			reloadData();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (downloader != null) {
			downloader.stop();
		}
	}

	/**
	 * Forces to start downloading and fetching session data.
	 */
	@Override
	public void reloadData() {
		// The download and the trainer fetch run independently; neither waits for the other.
		super.reloadData();

		startDownload();
		fetchUser();
	}

	/**
	 * Downloads session and start fetching for the session data.
	 */
	protected void startDownload() {
		// Lazily creates the downloader, for example after onSessionChanged discarded the previous
		// one.
		if (session != null && downloader == null) {
			downloader = new SessionDownloader(getContext(), session);
		}
		if (downloader != null) {
			// Downloads only when the remove-feedback takeover was already shown or the session is
			// locked. Example: takeover unseen and session unlocked opens the takeover and starts
			// no download on this pass; a locked session downloads either way.
			if (!(UserSavedState.isRemoveFeedbackTakeoverShown() || session.isLocked())) {
				openRemoveFeedback();
			} else {
				// Preparing is shown first so the button is inert; the listener is set again
				// because onFinishDownloadingSession clears it.
				showPreparingState();
				downloader.setListener(this);
				downloader.start();
				downloader.fetchComponents();
			}
		}
	}

	/**
	 * Fetches the trainer of the current user.
	 */
	protected void fetchUser() {
		// Success hands the trainer to setUser; failures are ignored, leaving user unchanged, so
		// needsTrainerSelection keeps its current answer.
		getTasks().execute(new GetUserTrainerTask(), new TaskListener<Trainer>() {
			@Override
			protected void onSuccess(Trainer result) {
				setUser(result);
			}

			@Override
			protected void onFailure(Exception error) {
			}
		});
	}

	private void setupToolbar(View root) {
		toolbar = root.findViewById(R.id.toolbar);
		// Layouts without a toolbar leave the action bar alone and send no options analytics.
		if (toolbar == null) {
			return;
		}
		// isPortrait also requires a 0 or 180 degree rotation before the status-bar margin is
		// applied.
		if (isPortrait()) {
			WindowUtils.setStatusBarTopMargin(toolbar);
		}

		final NorlaToActivity norlaToActivity = getNorlaToActivity();
		norlaToActivity.setSupportActionBar(toolbar);
		final ActionBar supportActionBar = norlaToActivity.getSupportActionBar();
		if (supportActionBar == null) {
			return;
		}

		supportActionBar.setDisplayHomeAsUpEnabled(true);
		// Each time the overflow menu opens, an options-tapped event with the session id and name
		// is sent.
		supportActionBar.addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
			@Override
			public void onMenuVisibilityChanged(boolean isVisible) {
				if (isVisible) {
					new ViewActionEvent("Session Preview - Options - Tapped")
							.put("session_id", session.getId())
							.put("session_name", session.getName())
							.send();
				}
			}
		});
	}

	private void bindActionButton(View root) {
		actionButton = root.findViewById(R.id.session_preview_action);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.f_session_preview, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Abandon is offered for any bound session except a fit test, and hidden when no session
		// is bound.
		final boolean showAbandon = session != null && !session.isFitTest();

		final MenuItem abandonItem = menu.findItem(R.id.menu_abandon);
		if (abandonItem != null) {
			abandonItem.setVisible(showAbandon);
		}

		final MenuItem mediaRoute = menu.findItem(R.id.menu_media_route_item);
		// The provider is re-read on every preparation and registers this fragment as its
		// overlay-visibility listener.
		mediaRouteProvider = (MediaRouterActionProvider)MenuItemCompat.getActionProvider(mediaRoute);
		if (mediaRouteProvider != null) {
			mediaRouteProvider.setOverlayVisibilityListener(this);
		}

		// Casting is shown only for a bound, unlocked session.
		mediaRoute.setVisible(session != null && !session.isLocked());


		// Music shows for any bound session; non-fit-test sessions also post the music prompt on
		// each preparation, and the runnable's overlay check keeps repeated posts from stacking
		// prompts.
		final MenuItem musicItem = menu.findItem(R.id.menu_music);
		if (musicItem != null) {
			musicItem.setVisible(session != null);
			if (session != null && !session.isFitTest()) {
				scheduleMusicOverlay();
			}
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.menu_music:
				if (session != null) {
					new ViewActionEvent("Session Preview - Music - Tapped")
							.put("session_id", session.getId())
							.put("session_name", session.getName())
							.send();

					MusicPlaybackControllerActivity.startMe(getActivity(), session.isFitTest());
					handled = true;
					break;
				}
				// Without a session the music item falls through to the abandon dialog.
			case R.id.menu_abandon:
				// The abandon work runs only on the positive button; the negative button does
				// nothing.
				final AlertDialogFragment.AlertBuilder dialogBuilder = new AlertDialogFragment.AlertBuilder();
				dialogBuilder.setMessageId(R.string.session_preview_abandon_session_question);
				dialogBuilder.setPositiveButton(R.string.session_preview_abandon, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (session != null) {
							// The abandon date is stamped before the SessionResult is queued so
							// the result carries it; the downloader and the session's asset
							// downloads are cancelled so nothing keeps loading.
							session.setAbandonDate(new Date());
							if (downloader != null) {
								downloader.cancel();
							}
							SubmissionQueue.getInstance().enqueue(new SessionResult(session));
							AssetsManager.getInstance().cancelSessionDownloads(session.getId());

							new ViewActionEvent("Session Preview - Abandon - Tapped")
									.put("session_id", session.getId())
									.put("session_name", session.getName())
									.send();
						}
						// Home opens even when no session is bound.
						AppPathNavigator.openPath(getActivity(), AppPaths.getHome());
					}
				});
				dialogBuilder.setNegativeButton(R.string.cancel, new AlertDialogFragment.NoOpClickListener());
				dialogBuilder.build().show(getFragmentManager(), "ABANDON_SESSION_DIALOG");
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	// endregion

	// region DownloadListener

	@Override
	public void onTimelineReceived(SessionTimeline timeline) {
		// Timeline and component arrivals are only logged; the preview state does not change on
		// them.
		Logger.debug("SessionPreviewFragment", "onTimelineReceived");
	}

	@Override
	public void onComponentsReceived(List<SessionComponent> components) {
		Logger.debug("SessionPreviewFragment", "onComponentsReceived");

	}

	@Override
	public void onFailDownloadingComponents(Exception error) {
		Logger.debug("SessionPreviewFragment", "onFailDownloadingComponents", error);
		// A component fetch failure uses the general error dialog and its retry path.
		showGeneralErrorDialog();
	}

	@Override
	public void onStartPreparingSession() {
		Logger.debug("SessionPreviewFragment", "onStartPreparingSession");
		// Download callbacks can arrive after the fragment is detached, so UI work is gated on it
		// being added and attached.
		if (isAdded() && !isDetached()) {
			showPreparingState();
		}
	}

	@Override
	public void onStartDownloadingSession() {
		Logger.debug("SessionPreviewFragment", "onStartDownloadingSession");
	}

	/**
	 * Percent is ready over total times 100: 3 ready of 4 gives 75.0. With zero assets 0f/0 is NaN
	 * and is skipped. The bar only moves forward, so a report at or below the shown value is
	 * ignored.
	 */
	@Override
	public void onDownloadingStateChanged(SessionAssetProgress progress) {
		Logger.debug("SessionPreviewFragment", "onDownloadingStateChanged " + progress);
		if (isAdded() && !isDetached() && actionButton != null) {
			float currentProgress = actionButton.getProgress();
			final int downloadProgressMax = progress.getAssetCount();
			final int downloadProgress = progress.getReadyAssetCount();
			float totalLoadingProgress = (float)downloadProgress / downloadProgressMax * 100;

			Logger.debug("SessionPreviewFragment", "Session loading progress is %f - downloadProgress is %d, max is %d",
					totalLoadingProgress, downloadProgress, downloadProgressMax);

			if (!Float.isNaN(totalLoadingProgress) && totalLoadingProgress > currentProgress) {
				showDownloadProgress(totalLoadingProgress);
			}
		}
	}

	@Override
	public void onFinishDownloadingSession(final SessionAssetProgress progress) {
		Logger.debug("SessionPreviewFragment", "onFinishDownloadingSession");
		if (isAdded() && !isDetached()) {
			// The listener is cleared so later callbacks no longer touch this preview;
			// startDownload reattaches it on the next reload.
			if (downloader != null) {
				downloader.setListener(null);
			}

			if (session != null) {
				new ViewActionEvent("Session Preview - Download Complete")
						.put("session_id", session.getId())
						.put("session_name", session.getName())
						.send();
			}

			showReadyState();

			// The ready state is shown even with missing assets; the dialog only informs, and the
			// session can still be started.
			if (progress.hasMissingAssets()) {
				showMissingContentDialog();
			}
		}
	}

	@Override
	public void onFailDownloadingSession(Exception error) {
		Logger.warn("SessionPreviewFragment", "onFailDownloadingSession %s", error.getLocalizedMessage());
		if (isAdded() && !isDetached()) {
			// Unauthorized failures return without any dialog, leaving the button in its current
			// state.
			if (error instanceof UnauthorizedException) {
				return;
			}
			// Full storage and Wi-Fi get their own dialogs, unavailable storage and gone assets
			// the general dialog, and any other error the network dialog with retry.
			if (error instanceof InsufficientSpaceException) {
				showDiskFullDialog();
			} else if (error instanceof ExternalStorageUnavailableException) {
				showGeneralErrorDialog();
			} else if (error instanceof SessionDownloader.WiFiRequiredException) {
				showWifiRequiredDialog();
			} else if (error instanceof AssetGoneException) {
				showGeneralErrorDialog();
			} else if (error instanceof NotFoundException) {
				// A session that no longer exists clears the task stack and restarts at home.
				AppPathNavigator.openPathWithFlags(getActivity(), AppPaths.getHome(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			} else {
				showNetworkErrorDialog();
			}
		}
	}

	@Override
	public void onFinished() {

	}

	@Override
	public void onCancelled() {

	}

	// endregion

	@Override
	public void onSessionChanged(Session updatedSession) {
		// Without an activity the update is ignored. Otherwise the old downloader is detached and
		// dropped so startDownload builds a fresh one for the updated session.
		if (getActivity() != null) {
			if (downloader != null) {
				downloader.setListener(null);
				downloader = null;
			}

			bindSession(updatedSession);
			reloadData();
		}
	}

	// region Internal

	protected void setUser(Trainer user) {
		// The trainer is stored before the check so needsTrainerSelection sees it; a null trainer
		// can still lead to selection.
		this.user = user;
		setPreviewVideo(user);

		// Selection is started from the activity here, but from the fragment in startSession.
		if (needsTrainerSelection()) {
			TrainerActivity.startMeForResult(getActivity());
		}
	}

	/**
	 * Hook for previews that show the trainer's preview video; called when the trainer arrives.
	 */
	protected void setPreviewVideo(Trainer trainer) {
	}

	protected boolean needsTrainerSelection() {
		// True only when the application's isPackageEmpty() holds, no trainer is set, and the
		// session is not locked.
		return NorlaToApplication.getInstance().isPackageEmpty() && user == null && !isSessionLocked();
	}

	/**
	 * False when no session is bound.
	 */
	protected boolean isSessionLocked() {
		return session != null && session.isLocked();
	}

	/**
	 * Switches the button to the Wi-Fi state, whose tap reloads, and offers the profile settings
	 * path on the positive button.
	 */
	private void showWifiRequiredDialog() {
		if (isAdded() && !isDetached()) {
			showWifiRequiredState();

			final String message = getString(R.string.session_preview_download_message);
			final AlertDialogFragment.AlertBuilder alertBuilder = new AlertDialogFragment.AlertBuilder()
					.setMessage(message)
					.setPositiveButton(R.string.session_preview_download_okay, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppPathNavigator.openPath(getNorlaToActivity(), AppPaths.getSettingsProfile());
						}
					})
					.setNegativeButton(R.string.session_preview_download_no, new AlertDialogFragment.NoOpClickListener());
			alertBuilder.build().show(getFragmentManager(), "ERROR_DIALOG");
		}
	}

	/**
	 * The positive button opens internal storage settings, falls back to general settings when
	 * nothing resolves it, and does nothing if neither resolves.
	 */
	private void showDiskFullDialog() {
		if (isAdded() && !isDetached()) {
			showDownloadErrorState();
			final AlertDialogFragment.AlertBuilder alertBuilder = new AlertDialogFragment.AlertBuilder()
					.setMessageId(R.string.session_preview_download_disk_full)
					.setPositiveButton(R.string.session_preview_download_disk_full_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent settingsIntent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
							ComponentName cn = settingsIntent.resolveActivity(getContext().getPackageManager());
							if (cn == null) {
								settingsIntent = new Intent(Settings.ACTION_SETTINGS);
								cn = settingsIntent.resolveActivity(getContext().getPackageManager());
							}
							if (cn != null) {
								startActivity(settingsIntent);
							}
						}
					}).setNegativeButton(R.string.session_preview_download_no, new AlertDialogFragment.NoOpClickListener());
			alertBuilder.build().show(getFragmentManager(), "ERROR_DIALOG");

			// Replaces the reload listener set by showDownloadErrorState, so tapping the button
			// reopens this dialog instead of retrying.
			if (actionButton != null) {
				actionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDiskFullDialog();
					}
				});
			}
		}
	}

	private void showNetworkErrorDialog() {
		if (isAdded() && !isDetached()) {
			showDownloadErrorState();

			final ApplicationState applicationState = ApplicationState.getInstance();
			final User user = applicationState.getUser();
			// The user's name goes into the message, or an empty string when no user is known;
			// retry reloads only while still attached.
			final String userFirstName = user == null ? "" : user.getName();
			final String message = getContext().getString(R.string.session_preview_download_network_error, userFirstName);

			final AlertDialogFragment.AlertBuilder alertBuilder = new AlertDialogFragment.AlertBuilder()
					.setMessage(message)
					.setPositiveButton(R.string.session_preview_download_retry, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (isAdded() && !isDetached()) {
								reloadData();
							}
						}
					})
					.setNegativeButton(R.string.session_preview_download_no, new AlertDialogFragment.NoOpClickListener());
			alertBuilder.build().show(getFragmentManager(), "ERROR_DIALOG");
		}
	}

	/**
	 * Same flow as the network dialog, with the general error text.
	 */
	private void showGeneralErrorDialog() {
		if (isAdded() && !isDetached()) {
			showDownloadErrorState();

			final ApplicationState applicationState = ApplicationState.getInstance();
			final User user = applicationState.getUser();
			final String userFirstName = user == null ? "" : user.getName();
			final String message = getContext().getString(R.string.session_preview_download_general_error, userFirstName);

			final AlertDialogFragment.AlertBuilder alertBuilder = new AlertDialogFragment.AlertBuilder()
					.setMessage(message)
					.setPositiveButton(R.string.session_preview_download_retry, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (isAdded() && !isDetached()) {
								reloadData();
							}
						}
					})
					.setNegativeButton(R.string.session_preview_download_no, new AlertDialogFragment.NoOpClickListener());
			alertBuilder.build().show(getFragmentManager(), "ERROR_DIALOG");
		}
	}

	/**
	 * A single continue button that only dismisses.
	 */
	private void showMissingContentDialog() {
		if (isAdded() && !isDetached()) {
			final AlertDialogFragment.AlertBuilder alertBuilder = new AlertDialogFragment.AlertBuilder()
					.setMessageId(R.string.error_session_preview_content_missed)
					.setPositiveButton(R.string.continue_string, new AlertDialogFragment.NoOpClickListener());
			alertBuilder.build().show(getFragmentManager(), "ERROR_DIALOG");
		}
	}

	/**
	 * Clearing the listener makes the button inert; progress is reset to 0 so the forward-only
	 * check in onDownloadingStateChanged accepts the first real percentage.
	 */
	private void showPreparingState() {
		if (actionButton != null) {
			actionButton.setOnClickListener(null);
			actionButton.setContentDescription(getString(R.string.accessibility_session_preview_download_preparing));
			actionButton.setIcon(R.drawable.fs_core_fab_download);
			actionButton.setIndeterminate(true);
			actionButton.setProgress(0);
			actionButton.showProgressAnimated();
		}
	}

	/**
	 * Accessibility text uses the whole-number part: 75.6 is read as 75, with the plural form
	 * chosen for 75.
	 */
	protected void showDownloadProgress(float totalLoadingProgress) {
		if (actionButton != null) {
			actionButton.setOnClickListener(null);
			actionButton.setIndeterminate(false);
			actionButton.setProgress(totalLoadingProgress);

			final String progressText = NumberFormat.getInstance().format((int)totalLoadingProgress);
			final String percentText = getResources().getQuantityString(R.plurals.accessibility_percent, (int)totalLoadingProgress);
			actionButton.setContentDescription(getString(R.string.accessibility_session_preview_download_percentage_talk, progressText, percentText));
		}
	}

	/**
	 * Progress is set to 100 before the ring hides; the tap now starts the session.
	 */
	protected void showReadyState() {
		if (actionButton != null) {
			actionButton.setContentDescription(getString(R.string.accessibility_session_preview_start_session));
			actionButton.setProgress(100);
			actionButton.hideProgressAnimated();
			actionButton.setIcon(R.drawable.fs_core_fab_play);
			actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startSession();
				}
			});
		}
	}

	/**
	 * Auto-skip mode marks every component performed at normal difficulty, queues a result for
	 * each, completes and queues the session, then opens its report without playing. Otherwise the
	 * tap is logged and leads to trainer selection when needed, or to the player.
	 */
	void startSession() {
		if (session != null) {
			if (UserSavedState.isAutoSkipSessions()) {
				for (SessionComponent component : session.getComponents()) {
					component.setDifficulty(SessionComponent.NORMAL_DIFFICULTY);
					component.setPerformDate(new Date());
					SubmissionQueue.getInstance().enqueue(new SessionComponentResult(session, component));
				}
				session.setCompleteDate(new Date());
				SubmissionQueue.getInstance().enqueue(new SessionResult(session));
				SessionReportActivity.startMe(getActivity(), session.getId());
			} else {
				if (session.isFitTest()) {
					new ViewActionEvent("FitTest Session Preview - Next - Tapped")
							.put("session_id", session.getId())
							.put("session_name", session.getName())
							.send();
				} else if (session != null) {
					new ViewActionEvent("Session Preview - Start - Tapped")
							.put("session_id", session.getId())
							.put("session_name", session.getName())
							.send();
				}
				if (needsTrainerSelection()) {
					TrainerActivity.startMeForResult(this);
				} else {
					SessionActivity.startMe(getActivity(), session.getId());
				}
			}
		}
	}

	/**
	 * Hides progress and makes a tap rerun reloadData; showWifiRequiredState does the same with
	 * its own icon and description.
	 */
	private void showDownloadErrorState() {
		if (actionButton != null) {
			actionButton.setContentDescription(getString(R.string.accessibility_session_preview_download_error));
			actionButton.setIcon(R.drawable.fs_core_fab_download_error);
			actionButton.hideProgressAnimated();
			actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					reloadData();
				}
			});
		}
	}

	private void showWifiRequiredState() {
		if (actionButton != null) {
			actionButton.setContentDescription(getString(R.string.accessibility_session_preview_download_error_wifi_required));
			actionButton.setIcon(R.drawable.fs_core_fab_download_wifi_error);
			actionButton.hideProgressAnimated();
			actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					reloadData();
				}
			});
		}
	}
	// endregion

	protected final NfcController getNfcController() {
		return nfcController;
	}

	/**
	 * Requires both a portrait configuration and a 0 or 180 degree rotation; a detached fragment
	 * counts as not portrait. Example: portrait configuration at 90 degrees returns false.
	 */
	protected final boolean isPortrait() {
		if (isAdded() && !isDetached()) {
			final int orientation = getResources().getConfiguration().orientation;
			final int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
			if (orientation != Configuration.ORIENTATION_PORTRAIT || (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180)) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Posted 600 ms after menu preparation; every check below must pass before the music prompt
	 * appears.
	 */
	private final Runnable overlayRunnable = new Runnable() {
		@Override
		public void run() {
			// An existing overlay, an unattached fragment or a missing toolbar stops the prompt.
			if (overlay != null || !isAdded() || isDetached() || toolbar == null) {
				return;
			}
			final View targetView = toolbar.findViewById(R.id.menu_music);
			if (targetView == null) {
				return;
			}
			final View favoriteTarget = toolbar.findViewById(R.id.favorite);
			// Returns when a favorite view exists and its intro is unseen, or when the music intro
			// was already shown; && binds tighter than ||, so the music check applies even without
			// a favorite view.
			if (favoriteTarget != null && !UserSavedState.isIntroShown("ApplicationState.SESSION_PREVIEW_FAVORITE_OVERLAY")
					|| UserSavedState.isIntroShown("SESSION_PREVIEW_MUSIC_OVERLAY")) {
				return;
			}
			final AppConfig.NorlaToConfig config = AppConfigManager.getInstance().getConfig();
			// Counts as enabled from either the remote config's isFeedFmEnabled or the saved user
			// flag; the prompt is skipped if neither holds or that screen was already shown.
			final boolean isFeedFmEnabled = (config != null && config.isFeedFmEnabled())
					|| UserSavedState.isFeedFm();
			if (!isFeedFmEnabled || UserSavedState.isFeedFmScreenShown()) {
				return;
			}
			overlay = new PromptBuilder(targetView)
					.setMessage(R.string.music_player_overlay_title)
					.setDescription(R.string.music_player_overlay_description)
					.setSavedStateKey("SESSION_PREVIEW_MUSIC_OVERLAY")
					.setShowOnce()
					.setTintIcon(true)
					.setIconColorRes(R.color.teal)
					.show();
			// While the music prompt is up, the cast provider is told not to show its own overlay.
			if (overlay != null && getMediaRouteProvider() != null) {
				getMediaRouteProvider().setShowOverlay(false);
			}
		}
	};

	private void scheduleMusicOverlay() {
		ThreadRunner.postDelayed(overlayRunnable, 600L);
	}

	/**
	 * Holds the prompt shown by overlayRunnable; once set, later runs return early.
	 */
	private Overlay overlay;

}

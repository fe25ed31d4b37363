/*
 * Shows the report for one finished session whose ID comes from the fragment arguments. The view
 * first loads the session with updateNetworkCache true and, if that fails, once more with false.
 * It then marks the session finished, sends analytics and loads the header image. For template
 * sessions it also fetches the favorite and purchase state, and only then builds a pager with
 * summary and moves tabs, plus a badges tab when there are achievements. On close, a rating of 3
 * or below leads to a feedback prompt and a higher rating to a rate prompt before the next screen
 * opens. When the activity finishes, the loaded session is queued for submission.
 */
package com.norlato.pt.ui.session.summary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.purchase.ProgramPurchase;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionResult;
import com.norlato.api.domain.user.Achievement;
import com.norlato.core.logging.Logger;
import com.norlato.core.network.NetworkUtils;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.core.ui.ImageDialogFragment;
import com.norlato.core.ui.ProgressDialogFragment;
import com.norlato.core.ui.ViewUtils;
import com.norlato.core.ui.WindowUtils;
import com.norlato.nfc.NfcController;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.feedback.FeedbackActivity;
import com.norlato.pt.ui.purchases.UnlockPremiumActivity;
import com.norlato.pt.ui.session.SessionBackgroundLoader;
import com.norlato.pt.ui.session.SessionInfoView;
import com.norlato.pt.ui.session.player.PlayerRegistry;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.pt.ui.utils.SpringInterpolator;
import com.norlato.state.ProgramManager;
import com.norlato.state.ReminderManager;
import com.norlato.state.SessionManager;
import com.norlato.state.SubmissionQueue;
import com.norlato.state.UserSavedState;
import com.norlato.tasks.BackoffRetryPolicy;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.g.ApiTask;
import com.norlato.tasks.misc.ShortUrlTask;
import com.norlato.tasks.sessions.SessionTask;
import com.norlato.utils.ShareUtils;
import com.norlato.utils.SubscriptionUtils;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Screen shown to a user after finishing a workout. Shows graphs and badges earned. 
 */
public class SessionReportFragment extends BaseFragment
{
	/**
	 * Null when the layout has no toolbar view, so every use checks for it.
	 */
	@Nullable private Toolbar toolbar;
	private TextView topTitle;
	private ImageView headerBackground;
	private View infoContainer;
	private SessionInfoView infoView;

	private TabLayout tabLayout;
	private ViewPager viewPager;
	private FloatingActionButton actionButton;

	/**
	 * Read from the arguments in onCreate. It stays null when the builder got an empty ID.
	 */
	private String sessionId;
	/**
	 * Null means no rating was given. Otherwise showSession copies it onto the session.
	 */
	@Nullable private Integer sessionRating;
	/**
	 * Null until showSession runs. It then holds the loaded session or, after a load failure, one
	 * built from sessionId.
	 */
	@Nullable private Session session;
	/**
	 * A LinkedHashSet keeps achievements in arrival order and drops ones equal to achievements
	 * already held across calls to addAchievements.
	 */
	private Set<Achievement> achievements = new LinkedHashSet<>();
	/**
	 * Created in showContent. addAchievements only touches the tabs once this exists.
	 */
	private SessionSummaryAdapter summaryAdapter;
	private SessionBackgroundLoader headerBackgroundLoader;
	/**
	 * Limits the feedback dialog to one showing per fragment instance. Later close taps go
	 * straight to the next screen.
	 */
	private boolean feedbackShown = false;

	/**
	 * Filled by executeWithPurchase after the header loads. It picks the menu icon and decides
	 * which favorite task runs.
	 */
	private boolean favorite;
	private ProgramPurchase purchase;

	/**
	 * Enabled when the view is created. showSession gives it the session's web URL to beam.
	 */
	private final NfcController nfcController = new NfcController();

	@Nullable
	public ProgramPurchase getPurchase()
	{
		return purchase;
	}

	/**
	 * Returns this so the call can be chained with setFavorite, as showSession does.
	 */
	public SessionReportFragment setPurchase(@Nullable ProgramPurchase purchase)
	{
		this.purchase = purchase;
		return this;
	}

	public boolean isFavorite()
	{
		return favorite;
	}

	public SessionReportFragment setFavorite(boolean favorite)
	{
		this.favorite = favorite;
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Arguments are read here so sessionId and sessionRating are ready before onViewCreated
		// calls reloadData.
		readArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.f_session_report, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Removes any rate or feedback dialog left in the fragment manager from an earlier view,
		// so the tag lookups in showRateDialog and showFeedbackDialog start clear.
		FragmentUtils.remove(getFragmentManager(), RATE_DIALOG_TAG);
		FragmentUtils.remove(getFragmentManager(), FEEDBACK_DIALOG_TAG);
		setupToolbar(view);
		setupViews(view);
		if(getActivity() != null)
		{
			nfcController.enable(getActivity());
		}
		// Starts the load. Content appears only after the session and the header image are in.
		reloadData();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		if(headerBackground != null)
		{
			// Cancels any pending Picasso load into the header view that is being torn down.
			Picasso.get().cancelRequest(headerBackground);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Activity activity = getActivity();
		// Runs only when the activity itself is finishing, not on a configuration change, so the
		// result is queued when the screen is really left rather than on each recreation.
		if((activity != null) && activity.isFinishing() && (session != null))
		{
			SubmissionQueue.getInstance().enqueue(new SessionResult(session));
		}
	}

	protected void setupToolbar(View view)
	{
		toolbar = view.findViewById(R.id.toolbar);
		if(toolbar != null)
		{
			WindowUtils.setStatusBarTopMargin(toolbar);

			NorlaToActivity activity = getNorlaToActivity();
			activity.setSupportActionBar(toolbar);

			final ActionBar actionBar = activity.getSupportActionBar();
			if(actionBar != null)
			{
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeAsUpIndicator(R.drawable.ic_close_dark);
				// Close taps go through onNavigationTapped, which may show a dialog before
				// leaving.
				toolbar.setNavigationOnClickListener(v -> onNavigationTapped());
			}
		}
	}

	/**
	 * These keys are shared by Builder.build, which writes the arguments, and readArguments, which
	 * reads them back.
	 */
	private static final String KEY_SESSION_ID = "SESSION_ID";
	private static final String KEY_SESSION_RATING = "session_rating";
	private static final String RATE_DIALOG_TAG = "TAG_DIALOG_RATE";
	private static final String FEEDBACK_DIALOG_TAG = "TAG_DIALOG_FEEDBACK";

	private void readArguments()
	{
		Bundle args = getArguments();
		if(args != null)
		{
			sessionId = args.getString(KEY_SESSION_ID);
			// containsKey is checked because getInt returns 0 for a missing key, which would turn
			// "no rating" into a rating of 0.
			if(args.containsKey(KEY_SESSION_RATING))
			{
				sessionRating = args.getInt(KEY_SESSION_RATING);
			}
		}
	}

	protected void setupViews(View view)
	{
		headerBackground = view.findViewById(R.id.session_report_header_background);
		headerBackgroundLoader = new SessionBackgroundLoader(headerBackground);
		tabLayout = view.findViewById(R.id.session_report_tabs);
		infoContainer = view.findViewById(R.id.session_report_info_container);
		infoView = view.findViewById(R.id.session_report_info_view);
		viewPager = view.findViewById(R.id.session_report_viewpager);
		// The offscreen limit is the tab count minus one, so with 3 tabs the limit is 2 and every
		// tab's fragment stays created next to the current one.
		viewPager.setOffscreenPageLimit(SessionSummaryAdapter.SessionSummaryTab.values().length - 1); // keeps all tabs loaded
		actionButton = view.findViewById(R.id.session_report_action);
		actionButton.setOnClickListener(v -> share());
		topTitle = view.findViewById(R.id.session_report_top_title);
		topTitle.setText(R.string.session_report);
		WindowUtils.addStatusBarTopMargin(topTitle);

		updateToolbarHeight();
	}

	/**
	 * Once the title is laid out, sizes the toolbar so a tall, wrapping title still fits. If the
	 * title is taller than the action bar, the excess is added to the extended height plus the 16
	 * spacing; otherwise the extended height is used as is. For example, title 180, action bar 56,
	 * extended 120 and spacing 16 give 180 - 56 + 136 = 260.
	 */
	private void updateToolbarHeight()
	{
		ViewUtils.runWhenLaidOut(topTitle, () -> {
			// The callback can run after the fragment has gone, so attachment is checked before
			// resources are used.
			if(isAdded() && !isDetached() && (toolbar != null))
			{
				int title = topTitle.getMeasuredHeight();
				int actionBar = getResources().getDimensionPixelOffset(R.dimen.action_bar_height);
				int dynamicHeight = getResources().getDimensionPixelOffset(R.dimen.extended_toolbar_height);
				int spacing = getResources().getDimensionPixelOffset(R.dimen.spacing_16);
				ViewGroup.LayoutParams params = toolbar.getLayoutParams();

				if(title > actionBar)
				{
					int fixedTopHeight = dynamicHeight + spacing;
					params.height = title - actionBar + fixedTopHeight;
				}
				else
				{
					params.height = dynamicHeight;
				}

				// Setting the params back is what applies the new height.
				toolbar.setLayoutParams(params);
			}
		});
	}

	@Override
	public void reloadData()
	{
		super.reloadData();
		// Starts with the network-cache update. loadSession falls back to false on failure.
		loadSession(true);
	}

	/**
	 * Runs SessionTask with backoff. If the first try (true) fails it tries once more with false,
	 * and if that also fails it shows a session built from the ID, so each outcome ends in
	 * showSession.
	 */
	private void loadSession(boolean updateNetworkCache)
	{
		this.getTasks().execute(new SessionTask(sessionId, updateNetworkCache)
			.retryPolicy(new BackoffRetryPolicy()), new TaskListener<Session>()
			{
				@Override
				protected void onSuccess(Session result)
				{
					super.onSuccess(result);
					showSession(result);
				}

				@Override
				protected void onFailure(Exception e)
				{
					super.onFailure(e);
					if(updateNetworkCache)
					{
						loadSession(false);
					}
					else
					{
						showSession(null);
					}
				}
			}
		);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.f_session_report, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		updateFavoriteItem(menu);
		// Runs again each time the menu is rebuilt, such as after showContent invalidates it.
		updateToolbarHeight();
	}

	/**
	 * Shows the favorite item only for a loaded, non-fit-test session with a template ID;
	 * otherwise its visibility stays as the menu resource sets it. The icon and title follow the
	 * favorite flag.
	 */
	private void updateFavoriteItem(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.favorite);
		if(item != null && session != null && hasProgramId() && !session.isFitTest())
		{
			item.setVisible(true)
					.setIcon(isFavorite() ? R.drawable.ic_star : R.drawable.ic_star_outline)
					.setTitle(isFavorite() ? R.string.favorites_menu_remove : R.string.favorites_menu_add);
		}
	}

	/**
	 * The template ID is what the purchase and favorite tasks are keyed on.
	 */
	private boolean hasProgramId()
	{
		return session != null && session.getTemplateId() != null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.favorite:
				return onFavoriteTapped();

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Nullable
	private Session getSession()
	{
		return session;
	}

	@UiThread
	private void showSession(@Nullable Session result)
	{
		// Null means both loads failed. With no ID there is nothing to show, and the content stays
		// hidden.
		if(result == null)
		{
			if(TextUtils.isEmpty(sessionId))
			{
				return;
			}

			// Loading failed, so fall back to a session built from the ID
			result = new Session(sessionId);
		}
		session = result;

		// Cleanup player
		PlayerRegistry.getInstance().putPlayer(session.getId(), null);

		// The session is marked finished whenever a result is shown, including the fallback
		// session built from the ID.
		SessionManager.getInstance().finishSession(session);
		AnalyticsManager.getInstance().track("Finished Session",
			session.buildAnalyticsParams(ProgramManager.getInstance().getProgram()));
		new AnalyticsManager.ViewActionEvent("Post Session - Presented")
			.put("session_id", session.getId())
			.put("session_name", session.getName())
			.send();

		// A rating passed in through the builder overrides the loaded session's rating, and
		// onNavigationTapped later branches on it.
		if(sessionRating != null)
		{
			session.setRating(sessionRating);
		}

		// Only a non-empty web URL is handed to NFC beam.
		if(!TextUtils.isEmpty(result.getWebUrl()))
		{
			nfcController.setBeamUri(Uri.parse(result.getWebUrl()));
		}

		// Load the header image first, then show the content
		headerBackgroundLoader.bind(result, () -> {
			// For a template session the favorite flag and purchase are fetched first, so the menu
			// that showContent invalidates is rebuilt with them.
			if(hasProgramId())
			{
				ApiTask.executeWithPurchase(
						getTasks(),
						getSession().getTemplateId(),
						(favorite, purchase) -> {
							setFavorite(favorite).setPurchase(purchase);
							showContent();
						});
			}
			else
			{
				showContent();
			}
		});

		// A finished fit test cancels the pending reminder.
		if(result.isFitTest())
		{
			ReminderManager.getInstance().cancelReminder();
		}
	}

	/**
	 * Builds the tab pager from the session and the achievements gathered so far, then fades in
	 * the header and info panel. The action button fades and springs in only after the info
	 * panel's fade ends. Does nothing once the fragment has no activity.
	 */
	@MainThread
	private void showContent()
	{
		if(getActivity() == null)
		{
			return;
		}
		
		// Rebuilds the menu so updateFavoriteItem sees the loaded session and the favorite state.
		getActivity().invalidateOptionsMenu();

		int duration = getResources().getInteger(R.integer.animation_duration);

		// session is set here because showContent runs only from showSession's header callback.
		// Template sessions get a red action button.
		if(actionButton != null && session.hasTemplateId())
		{
			int buttonRed = ContextCompat.getColor(getContext(), R.color.button_red);
			actionButton.setBackgroundTintList(ColorStateList.valueOf(buttonRed));
		}

		if((viewPager != null) && (tabLayout != null))
		{
			// The achievements set is copied into a list, and the adapter copies it again into its
			// own list.
			summaryAdapter = new SessionSummaryAdapter(
					getActivity(),
					getChildFragmentManager(),
					session,
					new ArrayList<>(achievements));
			viewPager.setAdapter(summaryAdapter);
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
			{
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
				{
				}

				@Override
				public void onPageSelected(int position)
				{
					// Descriptions are refreshed on every selection because each one includes
					// whether its tab is selected.
					updateTabDescriptions();

					// Positions follow the SessionSummaryTab order: 0 is summary, 1 is moves and 2
					// is badges.
					switch(position)
					{
						case 0:
							new AnalyticsManager.ViewActionEvent("Post Session - Summary - Presented").send();
							break;
						case 1:
							new AnalyticsManager.ViewActionEvent("Post Session - Moves - Presented").send();
							break;
						case 2:
							new AnalyticsManager.ViewActionEvent("Post Session - Badges - Presented").send();
							break;
					}
				}

				@Override
				public void onPageScrollStateChanged(int state)
				{
				}
			});

			// Builds the tabs from the adapter's page count and titles.
			tabLayout.setupWithViewPager(viewPager);
			updateTabDescriptions();
		}
		if(headerBackground != null)
		{
			AlphaAnimation animation = new AlphaAnimation(0, 1);
			animation.setDuration(duration);
			// setFillAfter keeps the header at full alpha after the animation ends.
			animation.setFillAfter(true);
			headerBackground.startAnimation(animation);
		}
		if(infoView != null)
		{
			infoView.setSession(session);
		}

		if(infoContainer != null)
		{
			infoContainer.animate()
				.alpha(1)
				.setDuration(duration)
				.withEndAction(() -> {
					if(actionButton != null)
					{
						// The fade and the scale are separate animations. The scale uses a spring
						// interpolator over 1000 ms.
						actionButton.animate().alpha(1);
						actionButton.animate()
								.scaleX(1)
								.scaleY(1)
								.setDuration(1000)
								.setInterpolator(new SpringInterpolator(0.1f, 5, 15));
					}
				});
		}
	}

	/**
	 * Merges newly earned achievements into the set. If the tabs exist, it pushes the full list to
	 * the adapter and rebuilds the tabs, so a badges tab appears once the list is non-empty.
	 * Before showContent runs the achievements are only stored, and showContent picks them up.
	 */
	public void addAchievements(List<Achievement> achievement)
	{
		// Only update while the fragment is attached
		if(isAdded() && !isDetached())
		{
			achievements.addAll(achievement);
			if((summaryAdapter != null) && (viewPager != null) && (tabLayout != null))
			{
				summaryAdapter.setAchievements(new ArrayList<>(achievements));
				// The tabs are rebuilt because getCount can grow from 2 to 3 when the first
				// achievement arrives.
				tabLayout.setupWithViewPager(viewPager);
				updateTabDescriptions();
			}
		}
	}

	public int getRating()
	{
		// Returns 0 when there is no session or the session has no rating.
		return (session != null) && (session.getRating() != null) ? session.getRating() : 0;
	}

	/**
	 * Shortens the session's web URL and opens the share sheet with it. A progress dialog covers
	 * the request and is hidden on both success and failure. With no network it only shows a
	 * toast, and with no session it does nothing.
	 */
	private void share()
	{
		if(session != null)
		{
			new AnalyticsManager.ViewActionEvent("Post Session - Share - Tapped")
					.put("session_id", session.getId())
					.put("session_name", session.getName())
					.send();
			if(NetworkUtils.isConnected())
			{
				ProgressDialogFragment.showProgress(getActivity());
				getTasks().execute(new ShortUrlTask(session.getWebUrl()), new TaskListener<String>()
				{
					@Override
					protected void onFailure(Exception e)
					{
						ProgressDialogFragment.hideProgress(getActivity());
						Toast.makeText(getActivity(), ErrorMessages.getErrorMessage((Context) getActivity(), e),
							Toast.LENGTH_LONG).show();
					}

					@Override
					protected void onSuccess(String shortUrl)
					{
						ProgressDialogFragment.hideProgress(getActivity());
						ShareUtils.shareSession(getActivity(), session, shortUrl);
					}
				});
			}
			else
			{
				Toast.makeText(getActivity(), getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
			}
		}
	}

	/** Triggered when close is tapped. */
	private void onNavigationTapped()
	{
		// With a rating, 3 or below asks for feedback and 4 or above asks for an app rating, so 3
		// opens feedback and 4 opens the rate dialog. Without a rating it leaves at once.
		if((session != null) && (session.getRating() != null))
		{
			if(session.getRating() <= 3)
			{
				showFeedbackDialog();
			}
			else
			{
				showRateDialog();
			}
		}
		else
		{
			openNextScreen();
		}
	}

	/**
	 * A fit test finished with no current program leads to the programs path; everything else goes
	 * home. The flags replace the current task, so back cannot return to this report. Does nothing
	 * if no session is loaded.
	 */
	private void openNextScreen()
	{
		if(session != null)
		{
			new AnalyticsManager.ViewActionEvent("Post Session - Next - Tapped")
				.put("session_id", session.getId())
				.put("session_name", session.getName())
				.send();
				
			final String nextPath;
			if((session != null) && session.isFitTest()
					&& (ProgramManager.getInstance().getProgram() == null))
			{
				nextPath = AppPaths.getPrograms();
			}
			else
			{
				nextPath = AppPaths.getHome();
			}

			AppPathNavigator.openPathWithFlags(
				getActivity(),
				nextPath,
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
	}

	private void showRateDialog()
	{
		// Shows the prompt at most once per saved user state and never for a fit test; otherwise
		// it moves straight on. If a rate dialog is already in the fragment manager, it returns
		// without navigating, so a repeated close tap is ignored.
		if(!UserSavedState.isRateDialogWasShown() && (session != null) && !session.isFitTest())
		{
			if(getFragmentManager() == null
					|| (getFragmentManager().findFragmentByTag(RATE_DIALOG_TAG) != null))
			{
				return;
			}

			AlertDialogFragment.AlertBuilder alertBuilder = new AlertDialogFragment.AlertBuilder();

			// The dialog is not cancelable, so the user must pick an option. Rate opens the app
			// rating and dismisses the dialog without navigating, while Later moves on.
			alertBuilder.setCancelable2(false)
				.setTitleId(R.string.session_summary_rate_title)
				.setMessageId(R.string.session_summary_rate_message)
				.setPositiveButton(R.string.session_summary_rate_rate, (dialog, which) -> {
					SubscriptionUtils.openAppRating(this, 2992);
					dialog.dismiss();
				})
				.setNegativeButton(R.string.session_summary_rate_later, (dialog, which) -> openNextScreen());

			alertBuilder.build().show(getFragmentManager(), RATE_DIALOG_TAG);
			// Recorded as shown as soon as it is displayed, whatever the user picks.
			UserSavedState.setRateDialogWasShown(true);
		}
		else
		{
			openNextScreen();
		}
	}

	private void showFeedbackDialog()
	{
		// Unlike the rate dialog, an existing feedback dialog or a null fragment manager leads
		// straight to the next screen.
		if(!feedbackShown
				&& (getFragmentManager() != null)
				&& (getFragmentManager().findFragmentByTag(FEEDBACK_DIALOG_TAG) == null))
		{
			ImageDialogFragment.ImageBuilder dialogBuilder = new ImageDialogFragment.ImageBuilder();
			dialogBuilder.setCancelable2(false);
			dialogBuilder.setImageId(R.drawable.premium_star_notice);
			dialogBuilder.setMessageId(R.string.feedback_would_you_like_to_report);
			dialogBuilder.setNegativeButton(R.string.session_summary_feedback_not_now, (dialog, which) -> openNextScreen());
			// Send feedback opens FeedbackActivity for a result, tagged with the source and, when
			// known, the session ID. It does not navigate by itself.
			dialogBuilder.setPositiveButton(R.string.feedback_send_feedback, (dialog, which) -> {
						HashMap<String, String> additionalProperties = new HashMap<>();
						additionalProperties.put("source", "Session Summary");
						if(session != null)
						{
							additionalProperties.put("session_id", session.getId());
						}
						FeedbackActivity.startMeForResult(getActivity(),
								2991,
								"Session Feedback",
								additionalProperties);
						});

			dialogBuilder.build().show(getFragmentManager(), FEEDBACK_DIALOG_TAG);
			feedbackShown = true;
		}
		else
		{
			openNextScreen();
		}
	}

	/** Updates the content descriptions of the tabs. */
	private void updateTabDescriptions()
	{
		if(tabLayout != null)
		{
			for(int i = 0; i < tabLayout.getTabCount(); i++)
			{
				TabLayout.Tab tab = tabLayout.getTabAt(i);
				if(tab != null)
				{
					// Each description is the selected or not-selected accessibility format filled
					// with that tab's page title.
					tab.setContentDescription(
							summaryAdapter.getTabDescription(getContext(), i, tab.isSelected()));
				}
			}

			updateTabMode();
		}
	}

	/** Changes tab mode depending on the number of tabs. */
	private void updateTabMode()
	{
		// larger than 2 indicates badges present
		if(tabLayout.getTabCount() > 2)
		{
			// The mode comes from an integer resource, so it can vary by configuration. With two
			// tabs the mode is left unchanged.
			tabLayout.setTabMode(getResources().getInteger(R.integer.session_summary_tab_mode_3));
		}
	}

	private boolean onFavoriteTapped()
	{
		// With a current purchase, the tap toggles the favorite through a purchase task. Without
		// one, it shows a premium dialog worded for adding or removing.
		if(getPurchase() != null && getPurchase().isCurrent())
		{
			// favorite tapped with current purchase
			if(isFavorite())
			{
				removeFavorite();
			}
			else
			{
				addFavorite();
			}
		}
		else
		{
			// favorite tapped without current purchase
			showFavoritePremiumDialog(isFavorite()
					? R.string.favorites_go_premium_dialog_body_text_remove
					: R.string.favorites_go_premium_dialog_body_text_add);
		}
		// The event carries the favorite flag as read at send time. The method always reports the
		// tap as handled.
		new AnalyticsManager.ViewActionEvent("Workout Session - Favorite - Tapped")
				.put("session_id", getSession().getTemplateId())
				.put("audio_coaching", getSession().isAudioCoaching())
				.put("favorite", isFavorite())
				.send();
		return true;
	}

	private void showFavoritePremiumDialog(int bodyTextResId)
	{
		new AlertDialogFragment.AlertBuilder()
				.setTitleId(R.string.favorites_go_premium_dialog_title)
				.setMessageId(bodyTextResId)
				.setPositiveButton(R.string.favorites_go_premium_dialog_positive_button, (d, w) ->
				{
					// Premium is offered through UnlockPremiumActivity; the negative button only
					// dismisses the dialog.
					startActivity(new Intent(getActivity(), UnlockPremiumActivity.class));
				})
				.setNegativeButton(R.string.favorites_go_premium_dialog_negative_button, (d, w) -> d.dismiss())
				.setCancelable2(true)
				.build()
				.show(getFragmentManager(), "FavoriteDialog");
	}

	private void addFavorite()
	{
		// Adding runs RestorePurchaseTask and removing runs ConsumePurchaseTask, both on the
		// template ID. favoriteCallback changes the flag only on success.
		getTasks().execute(new ApiTask.RestorePurchaseTask(getSession().getTemplateId()), favoriteCallback(true));
	}

	private void removeFavorite()
	{
		getTasks().execute(new ApiTask.ConsumePurchaseTask(getSession().getTemplateId()), favoriteCallback(false));
	}

	/**
	 * Generic so one listener shape serves both task types. On success it marks the favorite
	 * overlay intro as shown, stores the new flag and rebuilds the menu. On failure it logs and
	 * shows a toast, leaving the flag unchanged.
	 */
	private <T> TaskListener<T> favoriteCallback(boolean newFavorite)
	{
		return new TaskListener<T>()
		{
			@Override
			protected void onSuccess(T result)
			{
				UserSavedState.setIntroShown(
						"ApplicationState.SESSION_PREVIEW_FAVORITE_OVERLAY");
				setFavorite(newFavorite);
				if(getActivity() != null)
				{
					getActivity().invalidateOptionsMenu();
				}
			}

			@Override
			protected void onFailure(Exception e)
			{
				Logger.error("SessionReportFragment", e);
				Toast.makeText(getContext(),
						ErrorMessages.getErrorMessage(getContext(), e),
						Toast.LENGTH_SHORT).show();
			}
		};
	}

	/**
	 * Collects the session ID and optional rating into the argument bundle that readArguments
	 * reads back.
	 */
	public static class Builder
	{
		private String sessionId;
		@Nullable private Integer sessionRating;

		public SessionReportFragment.Builder setSessionId(String sessionId)
		{
			this.sessionId = sessionId;
			return this;
		}

		public SessionReportFragment.Builder setSessionRating(@Nullable Integer sessionRating)
		{
			this.sessionRating = sessionRating;
			return this;
		}

		public SessionReportFragment build()
		{
			Bundle args = new Bundle();

			// Check that session is not empty string
			if(!TextUtils.isEmpty(sessionId))
			{
				args.putString(KEY_SESSION_ID, sessionId);
			}
			// The rating is written only when set, which is why readArguments checks containsKey.
			if(sessionRating != null)
			{
				args.putInt(KEY_SESSION_RATING, sessionRating);
			}

			SessionReportFragment fragment = new SessionReportFragment();
			fragment.setArguments(args);
			return fragment;
		}
	}
	
	/**
	 * Pages are the SessionSummaryTab values in order, minus the last one (badges) when there are
	 * no achievements. So 0 achievements give 2 pages and 1 or more give 3.
	 */
	private static class SessionSummaryAdapter extends android.support.v4.app.FragmentPagerAdapter
	{
		private final Context context;
		private final Session session;
		private final List<Achievement> achievements;
		/**
		 * Weak references let getItem return a tab fragment that is still alive without keeping
		 * released fragments from being collected.
		 */
		private final Map<SessionSummaryTab, WeakReference<Fragment>> fragmentCache
				= new HashMap<>();


		SessionSummaryAdapter(Context context, FragmentManager fm, Session session, List<Achievement> achievements)
		{
			super(fm);
			this.context = context;
			this.session = session;
			// Copied so later changes to the caller's list do not reach the adapter.
			// setAchievements replaces the contents in place.
			this.achievements = new ArrayList<>(achievements);
		}

		public void setAchievements(List<Achievement> achievements)
		{
			this.achievements.clear();
			this.achievements.addAll(achievements);
			// Together with POSITION_NONE, this makes the pager redo its pages and its count.
			notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int position)
		{
			// The position indexes the enum directly. This relies on BADGES being last, so the
			// 2-page case drops it.
			final SessionSummaryTab tab = SessionSummaryTab.values()[position];
			final WeakReference<Fragment> weakRef = fragmentCache.get(tab);

			if(weakRef != null && weakRef.get() != null)
			{
				return weakRef.get();
			}

			Fragment fragment = null;
			switch(tab)
			{
				case SUMMARY:
					fragment = new SessionReportSummaryFragment.SessionReportSummaryFragmentBuilder()
							.setSession(session)
							.build();
					break;
				case MOVES:
					fragment = new SessionReportMovesFragment.SessionReportMovesFragmentBuilder()
							.setSession(session)
							.build();
					break;
				case BADGES:
					fragment = new BadgesFragment.BadgesFragmentBuilder()
							.setAchievements(achievements)
							.build();
					break;
			}
			// The new fragment is cached, so a later call for the same tab reuses it while it is
			// still referenced.
			fragmentCache.put(tab, new WeakReference<>(fragment));
			return fragment;
		}

		@Override
		public int getCount()
		{
			int pageCount = SessionSummaryTab.values().length;
			if(achievements.isEmpty())
			{
				pageCount--;
			}
			return pageCount;
		}

		@Nullable
		@Override
		public CharSequence getPageTitle(int position)
		{
			return context.getString(SessionSummaryTab.values()[position].title);
		}

		CharSequence getTabDescription(Context context, int position, boolean isSelected)
		{
			String formatString = isSelected
					? context.getString(R.string.accessibility_tab_selected)
					: context.getString(R.string.accessibility_tab_not_selected);

			return String.format(formatString, getPageTitle(position));
		}

		@Override
		public int getItemPosition(Object object)
		{
			// POSITION_NONE tells the pager every current page is gone after notifyDataSetChanged,
			// so pages are re-created instead of kept.
			return POSITION_NONE;
		}

		/**
		 * The declaration order sets the page positions used by getItem and onPageSelected. title
		 * is the string resource for each tab's label.
		 */
		private enum SessionSummaryTab
		{
			SUMMARY(R.string.session_summary_summary),
			MOVES(R.string.session_summary_moves),
			BADGES(R.string.session_summary_badges);

			private final int title;

			SessionSummaryTab(int title)
			{
				this.title = title;
			}
		}
	}
}

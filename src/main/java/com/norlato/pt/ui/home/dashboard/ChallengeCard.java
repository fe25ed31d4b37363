/*
 * Shows a promotion as a dashboard challenge card: its title, a two-digit completed-sessions
 * counter, colors, background image, details text, and start and learn-more buttons. The base
 * class adds the v_challenge content and calls bindViews. After that, setChallenge pushes each new
 * promotion into every view and then decides whether the two buttons fit side by side. A touch
 * released on the card or on the start button either opens the promotion's template path or runs a
 * task that loads the current program session. While that task runs a progress dialog is shown,
 * and the result picks where to go next.
 */
package com.norlato.pt.ui.home.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.SessionsApi;
import com.norlato.api.b.ImageUrls;
import com.norlato.api.domain.promotion.Promotion;
import com.norlato.api.domain.session.SessionLoadResult;
import com.norlato.core.ui.ProgressDialogFragment;
import com.norlato.core.ui.TextViewUtils;
import com.norlato.core.utils.DeviceInfo;
import com.norlato.core.utils.DimensionUtils;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.R;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.onboarding.OnboardingActivity;
import com.norlato.tasks.BackoffRetryPolicy;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.sessions.CurrentProgramSessionTask;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.Objects;

public class ChallengeCard extends DashboardCardView {

	private TextView titleView;
	private View horizontalLine;
	private View horizontalLineShadow;
	private View counterContainer;
	private View counterContainerShadow;
	private View leftBox;
	private View rightBox;
	private TextView firstCounter;
	private TextView secondCounter;
	private TextView details;
	private ImageView backgroundImage;
	private Button startSessionButton;
	private Button learnMoreButton;
	private LinearLayout buttonContainer;

	/**
	 * The promotion currently shown. setChallenge compares against it so that an equal promotion
	 * does not rebind views or restart the image load, and onTouch reads it, so taps do nothing
	 * while it is null.
	 */
	private Promotion challenge;

	public ChallengeCard(Context context) {
		super(context);
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup root) {
		return inflater.inflate(R.layout.v_challenge, root, false);
	}

	@Override
	protected void bindViews(View content) {
		super.bindViews(content);

		titleView = content.findViewById(R.id.challenge_title);

		horizontalLine = content.findViewById(R.id.challenge_horizontal_line);
		horizontalLineShadow = content.findViewById(R.id.challenge_horizontal_line_shadow);
		counterContainer = content.findViewById(R.id.challenge_counter_container);
		counterContainerShadow = content.findViewById(R.id.challenge_counter_container_shadow);
		leftBox = content.findViewById(R.id.challenge_left_box);
		firstCounter = content.findViewById(R.id.challenge_first_counter);
		rightBox = content.findViewById(R.id.challenge_right_box);
		secondCounter = content.findViewById(R.id.challenge_second_counter);

		details = content.findViewById(R.id.challenge_details);

		backgroundImage = content.findViewById(R.id.challenge_background_image);

		startSessionButton = content.findViewById(R.id.challenge_start_session_button);
		learnMoreButton = content.findViewById(R.id.challenge_learn_more_button);
		buttonContainer = content.findViewById(R.id.challenge_button_container);

		// Tints the learn-more button's compound drawables with its current text color so the icon
		// matches the label.
		TextViewUtils.tintCompoundDrawables(learnMoreButton, learnMoreButton.getCurrentTextColor());
	}

	@Override
	public DashboardCardAdapter.DashboardCard getCardType() {
		return DashboardCardAdapter.DashboardCard.CHALLENGE_CARD;
	}

	/**
	 * The order matters: both button texts must be set before inflateLayout measures them. Because
	 * the comparison uses Objects.equals, passing null while nothing is shown yet does nothing,
	 * and the layout's own defaults stay in place.
	 */
	public void setChallenge(Promotion challenge) {
		if (!Objects.equals(this.challenge, challenge)) {
			this.challenge = challenge;
			updateTitle(challenge);
			updateColors(challenge);
			updateDetails(challenge);
			updateBackground(challenge);
			updateStartButton(challenge);
			updateLearnMore(challenge);
			inflateLayout();
		}
	}

	private void updateTitle(Promotion challenge) {
		if (titleView != null) {
			if (challenge != null) {
				// capitalizeFully lowercases each word before capitalizing its first letter, so
				// "SPRING challenge" becomes "Spring Challenge".
				titleView.setText(org.apache.commons.lang3.text.WordUtils.capitalizeFully(challenge.getTitle()));
			} else {
				titleView.setText(R.string.dashboard_challenge_title);
			}
		}
	}

	private void updateColors(Promotion challenge) {
		if (horizontalLine != null && counterContainer != null && leftBox != null
				&& rightBox != null && firstCounter != null && secondCounter != null) {

			// Without a promotion color, the line and the counter container fall back to light1.
			if (challenge != null && challenge.getBackgroundColor() != null) {
				int backgroundColor = challenge.getBackgroundColor().getColorInt();
				horizontalLine.setBackgroundColor(backgroundColor);
				counterContainer.setBackgroundColor(backgroundColor);
			} else {
				int backgroundColor = ContextCompat.getColor(getContext(), R.color.light1);
				horizontalLine.setBackgroundColor(backgroundColor);
				counterContainer.setBackgroundColor(backgroundColor);
			}

			if (challenge != null && challenge.getCounterBackgroundColor() != null) {
				int counterBackgroundColor = challenge.getCounterBackgroundColor().getColorInt();
				leftBox.setBackgroundColor(counterBackgroundColor);
				rightBox.setBackgroundColor(counterBackgroundColor);
				horizontalLineShadow.setBackgroundColor(counterBackgroundColor);
				counterContainerShadow.setBackgroundColor(counterBackgroundColor);
			} else {
				// Clearing the backgrounds removes a counter color left over from an earlier
				// promotion.
				leftBox.setBackground(null);
				rightBox.setBackground(null);
				horizontalLineShadow.setBackground(null);
				counterContainerShadow.setBackground(null);
			}

			if (challenge == null) {
				// With no promotion the counter is blanked, including its accessibility
				// description.
				firstCounter.setText("");
				secondCounter.setText("");
				counterContainer.setContentDescription("");
			} else {
				int textColor = challenge.getCounterTextColorOrDefault(ContextCompat.getColor(getContext(), R.color.light1));
				firstCounter.setTextColor(textColor);
				secondCounter.setTextColor(textColor);

				// The count is clamped to 0..99 so it always fits the two boxes: 7 shows as 0 and
				// 7, 137 shows as 9 and 9, and -3 shows as 0 and 0.
				int count = Math.min(99, Math.max(0, challenge.getCompletedSessionsCount()));
				NumberFormat numberFormat = NumberFormat.getInstance();
				firstCounter.setText(numberFormat.format(count / 10)); //tens digit
				secondCounter.setText(numberFormat.format(count % 10)); //ones digit
				// The content description carries the whole number, for example "42", rather than
				// the two separate digits.
				counterContainer.setContentDescription(String.valueOf(count));
			}

			if (challenge != null && challenge.isCounterDropShadow()) {
				Context context = getContext();
				int shadowColor = android.support.v4.graphics.ColorUtils.setAlphaComponent(ContextCompat.getColor(context, R.color.dark1), 0x80); //50% alpha
				// The radius and offset are given in dp and converted to pixels when the shadow
				// layer is applied.
				float radius = 4.5f;
				float yOffset = 1f;

				float maxRadius = 25f;
				// The pixel radius is kept within 0..25, so if converting 4.5dp gave 27, then 25
				// would be used.
				float clampedRadius = Math.max(0f, Math.min(maxRadius, DimensionUtils.dpToPx(radius)));

				firstCounter.setShadowLayer(clampedRadius, 0, DimensionUtils.dpToPx(yOffset), shadowColor);
				secondCounter.setShadowLayer(clampedRadius, 0, DimensionUtils.dpToPx(yOffset), shadowColor);
			}
		}
	}

	private void updateLearnMore(Promotion challenge) {
		if (learnMoreButton != null) {
			// An empty label is shown when there is no promotion.
			learnMoreButton.setText(challenge == null ? "" : challenge.getLearnMoreText());
			// The lambda captures the parameter rather than the field, so each bind installs a
			// listener for that promotion. With a null promotion a tap does nothing.
			learnMoreButton.setOnClickListener(v -> {
				if (challenge != null) {
					new AnalyticsManager.ViewActionEvent("Home - Group Challenge Learn More - Tapped").send();
					AppPathNavigator.openPath(getContext(), challenge.getLearnMoreDestination());
				}
			});
		}
	}

	private void updateStartButton(Promotion challenge) {
		// Both the whole card and the start button send their touches to onTouch, so either one
		// starts the challenge flow.
		setOnTouchListener(this);
		if (startSessionButton != null) {
			startSessionButton.setText(challenge == null
					? ""
					: challenge.getButtonText());
			startSessionButton.setOnTouchListener(this);
		}
	}

	private void updateBackground(Promotion challenge) {
		// With no promotion this does nothing, so any earlier background color and image stay in
		// place.
		if (backgroundImage != null && challenge != null) {
			if (challenge.getBackgroundColor() != null) {
				backgroundImage.setBackgroundColor(challenge.getBackgroundColor().getColorInt());
			}

			Picasso picasso = Picasso.get();
			// Cancelling first stops a load still running for an earlier promotion from landing in
			// this view after the new one.
			picasso.cancelRequest(backgroundImage);
			// The secondary image is preferred, and the primary URL is used only when the
			// secondary one is null or empty.
			String bgUrlRaw = challenge.getSecondaryBackgroundImageUrl();
			if (TextUtils.isEmpty(bgUrlRaw)) {
				bgUrlRaw = challenge.getBackgroundImageUrl();
			}

			// If both URLs are empty, no image load is started.
			if (!TextUtils.isEmpty(bgUrlRaw)) {
				// The requested URL is sized from the card's measured width and height, then fit
				// and centerCrop scale the result to fill the image view.
				picasso
						.load(ImageUrls.resizeUrl(
								bgUrlRaw,
								getMeasuredWidth(),
								getMeasuredHeight()
						))
						.fit()
						.centerCrop()
						.into(backgroundImage);
			}
		}
	}

	private void updateDetails(Promotion challenge) {
		if (details != null) {
			String detailsText = challenge == null
					? ""
					: challenge.getDetails();
			details.setText(detailsText);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the release of a touch, with a promotion present, acts. Returning false at the end
		// leaves the event unconsumed, so the views' other handling still runs.
		if (event.getAction() == MotionEvent.ACTION_UP && challenge != null) {
			new AnalyticsManager.ViewActionEvent("Home - Group Challenge - Tapped").send();

			final Bundle bundle = new Bundle();
			// The raw screen coordinates of the release travel under EXTRA_ANIMATION_POINT with
			// every navigation below.
			final int[] point = {(int) event.getRawX(), (int) event.getRawY()};
			bundle.putIntArray("EXTRA_ANIMATION_POINT", point);

			String templateId = challenge.getTemplateId();
			final boolean templateIdExists = !TextUtils.isEmpty(templateId);

			if (templateIdExists) {
				// A template id such as "abc" becomes the templates path followed by "/abc".
				templateId = String.format("%s/%s", AppPaths.getTemplates(), templateId);
				AppPathNavigator.openPathWithExtras(v.getContext(), templateId, bundle);
			} else {
				// Without a template, the current program session is loaded under a backoff retry
				// policy. The listener shows progress on start and hides it on both success and
				// failure.
				NorlaToApplication.getInstance().getTaskManager().execute(
						new CurrentProgramSessionTask().retryPolicy(new BackoffRetryPolicy()),
						new TaskListener<SessionLoadResult>() {
							@Override
							protected void onStart() {
								super.onStart();
								showProgress();
							}

							@Override
							protected void onSuccess(SessionLoadResult result) {
								super.onSuccess(result);
								hideProgress();
								// A loaded session opens a new session. Session-limit and
								// program-not-found errors go to rooms, and a needs-assessment
								// error starts onboarding. Any other outcome only closes the
								// progress dialog.
								if (result.session != null) {
									AppPathNavigator.openPathWithExtras(getContext(), AppPaths.getNewSession(), bundle);
								} else if (result.exception != null) {
									if ((result.exception instanceof SessionsApi.SessionLimitReachedException) ||
											(result.exception instanceof SessionsApi.ProgramNotFoundException)) {
										AppPathNavigator.openPathWithExtras(getContext(), AppPaths.getRooms(), bundle);
									} else if (result.exception instanceof SessionsApi.NeedsAssessmentException) {
										OnboardingActivity.startMe(getContext());
									}
								}
							}

							@Override
							protected void onFailure(Exception exception) {
								super.onFailure(exception);
								hideProgress();
							}
						}
				);
			}
		}

		return false;
	}

	/** Stacks the buttons vertically when their combined text would not fit across the screen. */
	private void inflateLayout() {
		// Both button labels, joined by a space, are measured with the start button's paint as an
		// estimate of the width of a side-by-side row.
		String text = startSessionButton.getText() + " " + learnMoreButton.getText();
		float buttonTextWidth = startSessionButton.getPaint().measureText(text);

		// The limit is the screen width less 50dp, in pixels: on a 360dp screen at density 2 that
		// is 620px, and a wider label pair stacks the buttons.
		if (buttonTextWidth > (DeviceInfo.getScreenWidthDp() - 50f) * DeviceInfo.getDensity()) {
			buttonContainer.setOrientation(LinearLayout.VERTICAL);
		}
	}

	/**
	 * Both progress helpers go through getFragmentManager, which returns null when the context is
	 * not a FragmentActivity.
	 */
	private void hideProgress() {
		ProgressDialogFragment.hideProgress(getFragmentManager());
	}

	private void showProgress() {
		ProgressDialogFragment.showProgress(getFragmentManager());
	}

	/**
	 * A card built in code never gets onFinishInflate from the framework, so it is called here to
	 * add the content view and bind the fields that setChallenge relies on.
	 */
	public static ChallengeCard newInstance(Context context) {
		ChallengeCard card = new ChallengeCard(context);
		card.onFinishInflate();
		return card;
	}
}

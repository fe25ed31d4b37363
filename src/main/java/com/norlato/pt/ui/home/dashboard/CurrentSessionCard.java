/*
 * Shows the user's unfinished session as a dashboard card with a background image or color,
 * session info, and continue and dismiss buttons. setSession stores the session and rebinds every
 * part, and the background step then fades the info and buttons in whether the image load succeeds
 * or fails. Releasing a touch on the continue button opens the session. The dismiss button asks
 * for confirmation through a tagged AlertDialogFragment. Confirming stamps an abandon date, queues
 * the session for submission, clears it and reports the dismissal to the base class listener.
 */
package com.norlato.pt.ui.home.dashboard;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionResult;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.pt.R;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.session.SessionBinders;
import com.norlato.pt.ui.session.SessionInfoView;
import com.norlato.state.SubmissionQueue;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Date;

public class CurrentSessionCard extends DashboardCardView{

	private ImageView backgroundImage;
	private SessionInfoView sessionInfo;
	private Button continueButton;
	private Button dismissButton;
	private View englishOnlyLabel;

	private Session session;

	/**
	 * Kept in a field so the same listener can be given both to a newly built dialog and to one
	 * found again by its tag.
	 */
	private DialogInterface.OnClickListener dismissListener = (dialog, which) -> abandonSession();

	public CurrentSessionCard(Context context) {
		super(context);
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup root) {
		return inflater.inflate(R.layout.v_current_session_card, root, false);
	}

	@Override
	protected void bindViews(View content) {
		super.bindViews(content);

		backgroundImage = content.findViewById(R.id.current_session_card_image);
		sessionInfo = content.findViewById(R.id.current_session_card_info);
		continueButton = content.findViewById(R.id.current_session_card_continue);
		// The continue button's touches go to onTouch, which turns a release into onCardTapped.
		continueButton.setOnTouchListener(this);

		dismissButton = content.findViewById(R.id.dismiss);
		// This replaces the listener that the base bindViews put on the same dismiss button, so
		// dismissing asks for confirmation instead of dismissing at once.
		dismissButton.setOnClickListener(clicked -> confirmAbandon());

		englishOnlyLabel = findViewById(R.id.english_only_label);

		// A dialog with this tag may already be in the fragment manager from an earlier card
		// instance. Its buttons are pointed at this card, so confirming abandons this card's
		// session.
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null) {
			AlertDialogFragment fragment = (AlertDialogFragment)fragmentManager.findFragmentByTag("FreestyleSessionFragment.TAG_DIALOG_ABANDON_SESSION");
			if (fragment != null) {
				fragment.setPositiveListener(dismissListener);
				fragment.setNegativeListener(new AlertDialogFragment.NoOpClickListener());
			}
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			onCardTapped((int) event.getRawX(), (int) event.getRawY());

		}
		return false;
	}

	@Override
	public void onCardTapped(int rawX, int rawY) {
		// Only a session with an id and no abandon date can be reopened, and after abandonSession
		// clears the field, taps do nothing.
		if(session != null && session.getId() != null && session.getAbandonDate() == null) {
			new AnalyticsManager.ViewActionEvent("Home - Unfinished Session - Tapped")
					.put("session_id", session.getId())
					.put("session_name", session.getName())
					.put("session_shell_id", session.getSessionShellId())
					.put("template_id", session.getTemplateId())
					.send();

			Bundle bundle = new Bundle();
			final int[] point = {rawX, rawY};
			bundle.putIntArray("EXTRA_ANIMATION_POINT", point);
			// Template-based sessions open the current-session path. Others open the sessions path
			// followed by "/" and the id, for example "/42".
			if(session.getTemplateId() != null){
				AppPathNavigator.openPathWithExtras(getContext(), AppPaths.getCurrentSession(), bundle);
			}else {
				AppPathNavigator.openPathWithExtras(getContext(), AppPaths.getSessions() + "/" + session.getId(), bundle);
			}
		}
	}

	@Override
	public DashboardCardAdapter.DashboardCard getCardType() {
		return DashboardCardAdapter.DashboardCard.CURRENT_SESSION_CARD;
	}

	/**
	 * Every call rebinds everything, with no equality check. A null session hides the buttons and
	 * shows only the fallback color.
	 */
	public void setSession(Session session){
		this.session = session;

		updateBackground();

		bindSessionInfo();

		updateButtonVisibility();

		inflateLayout();
	}

	private void inflateLayout() {
		SessionBinders.bindAudioVisibility(englishOnlyLabel, session);
	}

	private void updateBackground(){
		// The fallback is the session's own background color when it has one, otherwise light2. It
		// serves as the placeholder while loading and as the background when there is no image.
		int fallbackColor = ContextCompat.getColor(getContext(), R.color.light2);
		int color = fallbackColor;
		if(session != null && session.getBackgroundColor() != null){
			color = session.getBackgroundColor().getColorInt();
		}

		ColorDrawable fallback = new ColorDrawable(color);

		String image = null;
		if(session != null){
			// Template sessions use the plain image URL, and other sessions use the regular one.
			if(session.hasTemplateId()){
				image = session.getPlainImageUrl();
			}else{
				image = session.getImageUrl();
			}
		}

		// A null, empty or whitespace-only URL skips the load.
		if(image != null && image.trim().length() != 0){
			Picasso.get().load(image)
				.placeholder(fallback)
				.centerCrop()
				.fit()
				.into(backgroundImage, new Callback() {
					@Override
					public void onSuccess() {
						animateIn();
					}

					@Override
					public void onError(Exception e) {
						animateIn();
					}
				});
		}else{
			// Clearing the drawable removes an image left over from an earlier session.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackground(fallback);
			animateIn();
		}
	}

	private void bindSessionInfo(){
		sessionInfo.setSession(session);
	}

	private void updateButtonVisibility(){
		int visibility = (session != null) ? View.VISIBLE : View.GONE;
		continueButton.setVisibility(visibility);
		dismissButton.setVisibility(visibility);
	}

	private void animateIn(){
		int animDuration = getResources().getInteger(R.integer.animation_duration);
		int startDelay = getResources().getInteger(R.integer.dashboard_cards_animation_start_delay);

		sessionInfo.animate()
			.alpha(1f)
			.setDuration(animDuration)
			.setStartDelay(startDelay);

		continueButton.animate()
			.alpha(1f)
			.setDuration(animDuration)
			.setStartDelay(startDelay);

		// The dismiss button waits twice the configured delay, for example 200ms when the delay is
		// 100ms.
		dismissButton.animate()
			.alpha(1f)
			.setDuration(animDuration)
			.setStartDelay(startDelay * 2);
	}

	private void confirmAbandon() {
		FragmentManager fragmentManager = getFragmentManager();
		// The tag check keeps a second dialog from stacking on one already shown. With no fragment
		// manager, nothing happens.
		if (fragmentManager != null && fragmentManager.findFragmentByTag("FreestyleSessionFragment.TAG_DIALOG_ABANDON_SESSION") == null) {
			new AnalyticsManager.ViewActionEvent("Home - Unfinished Sesssion Abandon - Tapped")
					.put("session_id", session.getId())
					.put("session_name", session.getName())
					.put("session_shell_id", session.getSessionShellId())
					.put("template_id", session.getTemplateId())
					.send();

			AlertDialogFragment.AlertBuilder builder = new AlertDialogFragment.AlertBuilder();
			builder.setMessageId(R.string.session_preview_abandon_session_question);
			builder.setPositiveButton(R.string.session_preview_abandon, dismissListener);
			builder.setNegativeButton(R.string.cancel, new AlertDialogFragment.NoOpClickListener());

			AlertDialogFragment dialog = builder.build();
			dialog.show(fragmentManager, "FreestyleSessionFragment.TAG_DIALOG_ABANDON_SESSION");
		}
	}

	private void abandonSession() {
		if (session != null) {
			// The abandon date is set before queueing, so the submitted result records the
			// abandonment. The field is then cleared so the card no longer opens the session.
			session.setAbandonDate(new Date());
			SubmissionQueue.getInstance().enqueue(new SessionResult(session));
			session = null;
		}

		// dismiss runs even when no session was set, so the listener is still notified.
		dismiss();
	}

	/**
	 * Built in code, so onFinishInflate is called by hand to add the content view and run
	 * bindViews.
	 */
	public static CurrentSessionCard newInstance(Context context) {
		CurrentSessionCard card = new CurrentSessionCard(context);
		card.onFinishInflate();
		return card;
	}
}

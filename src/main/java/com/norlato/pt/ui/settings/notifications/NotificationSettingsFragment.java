/*
 * Binds four notification rows to the current user's email and push preferences and sends each box
 * change to the server. reloadData runs after view state is restored and fills every row from
 * ApplicationState's user. It then attaches a SwitchListener per box. Each listener runs an update
 * task: on success it writes the new value into the captured User, and on failure it flips the box
 * back silently and shows an error toast.
 */
package com.norlato.pt.ui.settings.notifications;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.user.User;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.state.ApplicationState;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.user.UpdateUserInfoTask;

/**
 * The notification settings screen.
 */
public class NotificationSettingsFragment extends BaseFragment {

	/**
	 * Found in onViewCreated. Every bind method uses them without a null check.
	 */
	NotificationSettingView remindersView;
	NotificationSettingView activitiesView;
	NotificationSettingView bonusView;
	NotificationSettingView promotionalView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.f_notification_settings, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		remindersView = view.findViewById(R.id.notification_settings_reminders);
		activitiesView = view.findViewById(R.id.notification_settings_your_activities);
		bonusView = view.findViewById(R.id.notification_settings_bonus_content);
		promotionalView = view.findViewById(R.id.notification_settings_promotional_content);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// Binding here, after the framework restores view state, lets values from the current User
		// override any check states restored into the boxes.
		reloadData();
	}

	@Override
	public void reloadData() {
		super.reloadData();

		bindReminders();
		bindActivities();
		bindBonusContent();
		bindPromotionalContent();
	}

	// region Reminders
	private void bindReminders() {
		// With no current user the row keeps what it showed before. Every bind method has the same
		// early return.
		final User user = ApplicationState.getInstance().getUser();
		if (user == null) {
			return;
		}

		remindersView.setTitle(R.string.notification_settings_reminders);
		// The value is set before this call's listener is attached, so the new listener does not
		// receive this initial setChecked.
		remindersView.setValue(new Pair<>(
				user.getCanSendReminderEmail(),
				user.getCanSendReminderPush()));

		// The captured user is the instance read at bind time. applyValue writes to it only after
		// the server accepts the change.
		remindersView.setEmailSwitchOnCheckedChangeListener(new SwitchListener(remindersView, User.Property.SEND_REMINDER_EMAIL) {
			@Override
			protected void applyValue(boolean isChecked) {
				user.setCanSendReminderEmail(isChecked);
			}

			@Override
			protected void revertSwitch() {
				remindersView.toggleEmailSwitch();
			}
		});

		remindersView.setPushSwitchOnCheckedChangeListener(new SwitchListener(remindersView, User.Property.SEND_REMINDER_PUSH) {
			@Override
			protected void applyValue(boolean isChecked) {
				user.setCanSendReminderPush(isChecked);
			}

			@Override
			protected void revertSwitch() {
				remindersView.togglePushSwitch();
			}
		});
	}
	// endregion

	// region Your Activities
	private void bindActivities() {
		final User user = ApplicationState.getInstance().getUser();
		if (user == null) {
			return;
		}

		activitiesView.setTitle(R.string.notification_settings_your_activities);
		activitiesView.setValue(new Pair<>(
				user.getCanSendActivityEmail(),
				user.getCanSendActivityPush()));

		activitiesView.setEmailSwitchOnCheckedChangeListener(new SwitchListener(activitiesView, User.Property.SEND_ACTIVITY_EMAIL) {
			@Override
			protected void applyValue(boolean isChecked) {
				user.setCanSendActivityEmail(isChecked);
			}

			@Override
			protected void revertSwitch() {
				activitiesView.toggleEmailSwitch();
			}
		});

		activitiesView.setPushSwitchOnCheckedChangeListener(new SwitchListener(activitiesView, User.Property.SEND_ACTIVITY_PUSH) {
			@Override
			protected void applyValue(boolean isChecked) {
				user.setCanSendActivityPush(isChecked);
			}

			@Override
			protected void revertSwitch() {
				activitiesView.togglePushSwitch();
			}
		});
	}
	// endregion

	// region Bonus Content
	private void bindBonusContent() {
		final User user = ApplicationState.getInstance().getUser();
		if (user == null) {
			return;
		}

		bonusView.setTitle(R.string.notification_settings_bonus_content);
		// Bonus content only has one setting
		bonusView.setValue(new Pair<>(
				user.getCanSendBonusEmail(),
				false));

		// Only the email listener is registered, so this row's push box never starts an update.
		bonusView.setEmailSwitchOnCheckedChangeListener(new SwitchListener(bonusView, User.Property.SEND_BONUS_EMAIL) {
			@Override
			protected void applyValue(boolean isChecked) {
				user.setCanSendBonusEmail(isChecked);
			}

			@Override
			protected void revertSwitch() {
				bonusView.toggleEmailSwitch();
			}
		});
	}
	// endregion

	// region Promotional Content
	private void bindPromotionalContent() {
		final User user = ApplicationState.getInstance().getUser();
		if (user == null) {
			return;
		}

		promotionalView.setTitle(R.string.notification_settings_promotional_content);
		// Promotional content only has one setting
		promotionalView.setValue(new Pair<>(
				user.getCanSendMarketingEmail(),
				false));

		// As with bonus content, only the email box is wired, and its value maps to the marketing
		// email property.
		promotionalView.setEmailSwitchOnCheckedChangeListener(new SwitchListener(promotionalView, User.Property.SEND_MARKETING_EMAIL) {
			@Override
			protected void applyValue(boolean isChecked) {
				user.setCanSendMarketingEmail(isChecked);
			}

			@Override
			protected void revertSwitch() {
				promotionalView.toggleEmailSwitch();
			}
		});
	}
	// endregion

	// region SwitchListener

	/**
	 * A compound switch checked change listener that sends changes to the server.
	 *
	 */
	abstract class SwitchListener implements CompoundButton.OnCheckedChangeListener {

		private final NotificationSettingView view;
		private final User.Property property;

		public SwitchListener(NotificationSettingView view, User.Property property) {
			this.view = view;
			this.property = property;
		}

		/**
		 * Each change starts one UpdateUserInfoTask that carries the property and the new state.
		 * Nothing is written to the local User until the task reports success.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
			// Start "loading"
			view.setLoading(true);

			// Setup the task
			UpdateUserInfoTask task = new UpdateUserInfoTask(
					property,
					isChecked);
			TaskListener taskListener = new TaskListener<Void>() {
				// Loading is cleared only while the fragment is attached. The local User and the
				// analytics event are updated either way, so the in-memory user follows the server
				// even after the screen closes.
				@Override
				public void onSuccess(Void v) {
					if (isAdded() && !isDetached()) {
						view.setLoading(false);
					}

					applyValue(isChecked);
					new AnalyticsManager.EventBuilder("Notifications - Change Choice")
							.put("field", property.getKey())
							.put("choice", String.valueOf(isChecked))
							.send();
				}

				@Override
				public void onFailure(Exception error) {
					// Once the fragment is gone, the box is not reverted and no toast is shown.
					if (!isAdded() || isDetached()) {
						return;
					}

					// For example, the user unchecks reminder email, so isChecked is false. If the
					// request fails, toggleEmailSwitch flips the box back to checked without
					// calling this listener, so no second request is sent.
					revertSwitch();
					view.setLoading(false);
					Context context = getActivity();
					Toast.makeText(context, ErrorMessages.getErrorMessage(context, error), Toast.LENGTH_SHORT).show();
				}
			};

			// Execute the task
			NorlaToApplication.getInstance().getTaskManager().execute(task, taskListener);
		}

		/**
		 * Toggles the switch to its previous state if the task fails.
		 */
		protected abstract void revertSwitch();

		/**
		 * Apply the user's value to the local User object if the task succeeds.
		 *
		 * @param isChecked - The new switch value.
		 */
		protected abstract void applyValue(boolean isChecked);
	}
	// endregion
}

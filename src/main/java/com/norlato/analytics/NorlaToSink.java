/*
 * Queues analytics events locally, persists the queue after each change, and uploads it in batches
 * roughly once a minute. Each event is stamped with a new id, distinct id, time, session id and
 * user id, and gets the device, super and caller properties before it is queued and saved. start
 * sets things up on the handler thread: it listens for the logout broadcast, reloads events saved
 * earlier, clears super properties and schedules the first upload. After that each upload
 * schedules the next, whether it finds nothing, succeeds or fails.
 */
package com.norlato.analytics;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.norlato.api.domain.AnalyticsEvent;
import com.norlato.api.domain.user.User;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkException;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.core.logging.Logger;
import com.norlato.core.threading.ThreadRunner;
import com.norlato.core.utils.ObjectId;
import com.norlato.pt.NorlaToApplication;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.state.SessionIdManager;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.analytics.SendAnalyticsEventsTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The public methods only post work to the "NorlaToAnalytics" handler, so the unsynchronized lists
 * and maps are changed there rather than on the caller's thread.
 */
final class NorlaToSink implements AnalyticsSink {
	private final Handler handler;
	private final EventStorage storage;
	private final Map<String, String> superProperties;
	private final List<AnalyticsEvent> pendingEvents;
	private final IntentReceiverBase logoutReceiver;

	NorlaToSink() {
		this.handler = ThreadRunner.getThreadHandler("NorlaToAnalytics");
		this.storage = new EventStorage();
		this.superProperties = new HashMap<>();
		this.pendingEvents = new ArrayList<>();
		this.logoutReceiver = new IntentReceiverBase("NorlaToAnalytics") {
			@Override
			protected void onIntentReceived(Intent intent) {
				onLogout();
			}
		};
	}

	@Override
	public void start() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug("NorlaToAnalytics", "Starting NorlaToAnalytics...");
				// The logout broadcast clears super properties, so values set before logout do not
				// carry over to later events.
				logoutReceiver.registerLocal(new IntentFilter("ApplicationState.ACTION_LOGOUT"));
				// Events saved by an earlier run rejoin the queue here and go out with the next
				// upload.
				loadEvents();
				resetSuperProperties();
				scheduleUpload();
			}
		});
	}

	@Override
	public void track(final String name, final Map<String, String> properties) {
		// Null or empty names are dropped on the caller's thread and never reach the queue.
		if (TextUtils.isEmpty(name)) {
			Logger.debug("NorlaToAnalytics", "Unable to track event: name is empty");
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug("NorlaToAnalytics", "Track event with name: '%s', properties: %s", name, properties);
				AnalyticsEvent event = buildEvent(name, properties);
				pendingEvents.add(event);
				// The whole queue is rewritten after each event, so an event survives a restart
				// once this save completes.
				saveEvents();
			}
		});
	}

	@Override
	public void setSuperProperty(final String key, final String value) {
		if (TextUtils.isEmpty(key)) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				superProperties.put(key, value);
			}
		});
	}

	private void onLogout() {
		resetSuperProperties();
	}

	private void scheduleUpload() {
		// Schedule the next upload in a minute
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				upload();
			}
		}, DateUtils.MINUTE_IN_MILLIS);
	}

	private void upload() {
		// With nothing queued, no task runs and the check simply repeats a minute later.
		if (pendingEvents.size() <= 0) {
			scheduleUpload();
			return;
		}
		// The batch is copied out and the queue emptied, so events tracked during the request
		// gather separately and are not sent twice.
		final List<AnalyticsEvent> events = new ArrayList<>(pendingEvents);
		pendingEvents.clear();
		NorlaToApplication.getInstance().getTaskManager().execute(new SendAnalyticsEventsTask(events), new TaskListener<Void>("NorlaToAnalytics") {
			@Override
			protected void onSuccess(Void result) {
				super.onSuccess(result);
				// The file still held the sent batch; saving now leaves only the events tracked
				// since the copy.
				saveEvents();
				scheduleUpload();
			}

			@Override
			protected void onFailure(Exception exception) {
				super.onFailure(exception);
				Logger.error("NorlaToAnalytics", "Unable to submit events", exception);
				// A 400 from the API drops the batch; any other status code and any
				// NetworkException put it back after the events tracked meanwhile, and other
				// exception types drop it too.
				if (exception instanceof NorlaToApiException) {
					int statusCode = ((NorlaToApiException) exception).getStatusCode();
					if (statusCode != 400) {
						pendingEvents.addAll(events);
					}
				} else if (exception instanceof NetworkException) {
					pendingEvents.addAll(events);
				}
				saveEvents();
				scheduleUpload();
			}
		});
	}

	private void resetSuperProperties() {
		Logger.debug("NorlaToAnalytics", "Resetting Super Properties...");
		superProperties.clear();
	}

	private AnalyticsEvent buildEvent(String name, Map<String, String> properties) {
		AnalyticsEvent event = new AnalyticsEvent();
		event.setId(new ObjectId().toString());
		event.setDistinctId(DistinctIdStorage.getInstance().getDistinctId());
		event.setTimestamp(new Date());
		event.setSessionId(SessionIdManager.getInstance().getSessionId());
		event.setName(name);
		event.addProperties(DeviceProperties.collect());
		event.addProperties(superProperties);
		event.addProperties(properties);
		User user = ApplicationState.getInstance().getUser();
		// When ApplicationState has no user, the user id is left unset.
		if (user != null) {
			event.setUserId(user.getId());
		}
		return event;
	}

	private void saveEvents() {
		storage.saveEvents(pendingEvents);
	}

	private void loadEvents() {
		// Clearing first makes a reload replace the queue instead of duplicating it.
		pendingEvents.clear();
		pendingEvents.addAll(storage.loadEvents());
	}
}

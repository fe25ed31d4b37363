/*
 * Runs one process-wide updates poller that fetches GetUpdatesTask on a repeating timer and routes
 * the returned updates to listeners by object type. Each successful fetch advances updateSequence,
 * filters the result per registered type and posts a separate delivery per listener through
 * ThreadRunner. The poll period is the smallest interval callers requested, capped at 30000 ms and
 * floored by minPollInterval, which the server result can replace. Polling is only rescheduled
 * while the app is in the foreground.
 */
package com.norlato.state;

import android.content.Intent;
import android.content.IntentFilter;

import com.norlato.api.domain.update.Update;
import com.norlato.api.domain.update.UpdateObjectType;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.core.collections.ListFilters;
import com.norlato.core.logging.Logger;
import com.norlato.core.threading.ThreadRunner;
import com.norlato.pt.NorlaToApplication;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.prefetch.GetUpdatesTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class UpdatesManager {

	/**
	 * The types given to the constructor decide which updates reach onUpdates, and name is passed
	 * to ThreadRunner.postOn for this listener's deliveries.
	 */
	public static abstract class UpdateListener {
		private final String name;
		private final UpdateObjectType[] objectTypes;
		public UpdateListener(UpdateObjectType ... types) {
			this(null, types);
		}
		public UpdateListener(String name, UpdateObjectType ... types) {
			this.name = name;
			this.objectTypes = types;
		}
		public abstract void onUpdates(List<Update> updates);
	}

	//------------------------< Prepare >------------------------

	public static UpdatesManager getInstance() {
		return InstanceHolder.instance;
	}

	private UpdatesManager() {

	}

	private static class InstanceHolder {
		public static UpdatesManager instance = new UpdatesManager();
	}

	//------------------------< Receivers >------------------------

	private final IntentReceiverBase foregroundReceiver = new IntentReceiverBase() {
		@Override
		protected void onIntentReceived(Intent intent) {
			// Any foreground or background broadcast first cancels the pending poll, so going to
			// background stops the loop. Only the foreground action restarts it, after
			// pollIntervalMs rather than at once.
			ThreadRunner.cancel(pollTask);
			if ("ACTION_APPLICATION_BECOME_FOREGROUND".equals(intent.getAction())) {
				ThreadRunner.postDelayed(pollTask, pollIntervalMs);
			}
		}
	};

	/**
	 * Until this is registered, the loop starts only if reschedulePoll sees a changed interval
	 * while the app is in the foreground.
	 */
	public synchronized void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_APPLICATION_BECOME_FOREGROUND");
		filter.addAction("ACTION_APPLICATION_BECOME_BACKGROUND");
		foregroundReceiver.registerLocal(filter);
	}

	//------------------------< Listeners >------------------------

	private final Map<UpdateObjectType, Set<UpdateListener>> listenersByType = new HashMap<>();

	public synchronized void addListener(UpdateListener listener) {
		if (listener == null) return;
		// Listeners with no types are ignored here and in removeListener, so they never enter the
		// map.
		if (listener.objectTypes.length <= 0) return;

		for (UpdateObjectType type: listener.objectTypes) {
			if (!listenersByType.containsKey(type)) {
				// Each type's set is created on first use; being a set, adding the same listener
				// twice keeps one entry per type.
				Set<UpdateListener> listenerSet = Collections.synchronizedSet(new HashSet<UpdateListener>());
				listenersByType.put(type, listenerSet);
			}
			listenersByType.get(type).add(listener);
		}
	}

	public synchronized void removeListener(UpdateListener listener) {
		if (listener == null) return;
		if (listener.objectTypes.length <= 0) return;

		// Sets stay in the map even when emptied, and dispatchUpdates then logs a warning for that
		// type on every fetch.
		for (UpdateObjectType type: listener.objectTypes) {
			if (listenersByType.containsKey(type)) {
				Set<UpdateListener> listenerSet = listenersByType.get(type);
				listenerSet.remove(listener);
			}
		}
	}

	//------------------------< Fetch Updates >------------------------

	public synchronized void fetchUpdates() {
		// The task takes the sequence value at call time; only a successful result advances it, so
		// after a failed fetch the next poll sends the same value.
		NorlaToApplication.getInstance().getTaskManager().execute(new GetUpdatesTask(updateSequence), new TaskListener<GetUpdatesTask.UpdatesResult>() {
			@Override
			public void onSuccess(GetUpdatesTask.UpdatesResult result) {
				super.onSuccess(result);
				updateSequence++;
				dispatchUpdates(result);
				applyServerInterval(result);
			}
		});
	}

	private synchronized void dispatchUpdates(final GetUpdatesTask.UpdatesResult result) {
		if (result == null) return;

		List<Update> updates = result.updates;
		// Loops over registered types, not the types in the result, so updates of a type nobody
		// registered for are dropped without a log.
		for (final UpdateObjectType type : listenersByType.keySet()) {
			Set<UpdateListener> listenerSet = listenersByType.get(type);
			if (listenerSet == null || listenerSet.isEmpty()) {
				Logger.warning(TAG, "Received %s update, but listener not found", type.name());
				continue;
			}
			Collection<Update> filteredUpdates =
					ListFilters.filter(updates, new ListFilters.Predicate<Update>() {
						@Override
						public boolean test(Update object) {
							// A listener registered for two types gets two separate deliveries
							// from one fetch, each holding only that type's updates.
							return object != null && object.getObjectType() == type;
						}
					});
			if (!filteredUpdates.isEmpty()) {
				for (UpdateListener listener: listenerSet) {
					if (listener == null) continue;
					UpdateDelivery delivery = new UpdateDelivery(listener, filteredUpdates);
					ThreadRunner.postOn(listener.name, delivery);
				}
			}
		}
	}

	private static class UpdateDelivery implements Runnable {
		final UpdateListener listener;
		final List<Update> updates = new ArrayList<>();
		public UpdateDelivery(UpdateListener listener, Collection<Update> updates) {
			this.listener = listener;
			this.updates.addAll(updates);
		}

		@Override
		public void run() {
			listener.onUpdates(updates);
		}
	}

	//------------------------< Load Interval >------------------------

	private void applyServerInterval(GetUpdatesTask.UpdatesResult result) {
		// The server value is in seconds: result.progress 10 gives 10000 ms. Zero or negative
		// values keep the current floor, and only a changed value triggers reschedulePoll.
		final long serverInterval = (long) result.progress * 1000;
		if (serverInterval != minPollInterval && serverInterval > 0) {
			minPollInterval = serverInterval;
			reschedulePoll();
		}
	}

	//------------------------< Intervals >------------------------

	private final List<Long> requestedIntervals = Collections.synchronizedList(new ArrayList<Long>());
	private long minPollInterval = 5000; // 5 seconds minimum
	private long pollIntervalMs = 30000;

	public void addPollInterval(long interval) {
		synchronized (requestedIntervals) {
			requestedIntervals.add(interval);
		}
		schedulePollUpdate();
	}

	public void removePollInterval(long interval) {
		synchronized (requestedIntervals) {
			// The long is boxed, so this removes one equal value, not an index; an interval added
			// twice needs two removals.
			requestedIntervals.remove(interval);
		}
		schedulePollUpdate();
	}

	private void schedulePollUpdate() {
		ThreadRunner.post(new Runnable() {
			@Override
			public void run() {
				reschedulePoll();
			}
		});
	}

	private final Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			fetchUpdates();
			// Re-posts itself after each fetch, using whatever pollIntervalMs holds at that
			// moment.
			ThreadRunner.postDelayed(this, pollIntervalMs);
		}
	};

	private void reschedulePoll() {
		// In background nothing is posted or changed; the next foreground broadcast restarts the
		// loop.
		if (isAppInForeground()) {
			List<Long> intervalsCopy = new ArrayList<>();
			intervalsCopy.addAll(new ArrayList<>(requestedIntervals));

			long newInterval = 30000;
			for (Long interval: intervalsCopy) {
				newInterval = interval < newInterval ? interval : newInterval;
			}
			// Example: requests of 10000 and 2000 with a 5000 floor give 2000, raised to 5000;
			// with no requests the period is 30000.
			newInterval = (newInterval < minPollInterval) ? minPollInterval : newInterval;

			// Only a changed period cancels and re-posts pollTask, so repeated calls do not keep
			// pushing the next poll back.
			if (newInterval != pollIntervalMs) {
				pollIntervalMs = newInterval;
				ThreadRunner.cancel(pollTask);
				ThreadRunner.postDelayed(pollTask, pollIntervalMs);
			}
		}
	}

	//------------------------< Helpers >------------------------

	private boolean isAppInForeground() {
		return SessionState.getInstance().isForeground();
	}

	//------------------------< Misc >------------------------

	private long updateSequence;

	private static final String TAG = "UpdatesManager";
}

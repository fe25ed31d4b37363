package com.norlato.state;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.norlato.api.domain.ApiEntity;
import com.norlato.api.domain.purchase.PurchaseResult;
import com.norlato.api.domain.session.SessionComponentResult;
import com.norlato.api.domain.session.SessionResult;
import com.norlato.api.domain.user.User;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkException;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.core.logging.Logger;
import com.norlato.core.network.NetworkChangeMonitor;
import com.norlato.core.network.NetworkUtils;
import com.norlato.core.threading.ThreadRunner;
import com.norlato.pt.NorlaToApplication;
import com.norlato.storage.SubmissionQueueStorage;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.submission.SubmitPurchaseTask;
import com.norlato.tasks.submission.SubmitSessionComponentTask;
import com.norlato.tasks.submission.SubmitSessionTask;
import com.norlato.tasks.submission.SubmitTask;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Class for tracking user's session results pending submission.
 */
public final class SubmissionQueue {

    //region Holders
    private static class SubmissionQueueHolder {
        public static SubmissionQueue instance = new SubmissionQueue();
    }
    //endregion

    //region Singleton
    public static SubmissionQueue getInstance() {
        return SubmissionQueueHolder.instance;
    }

    private SubmissionQueue() {
    }
    //endregion

    private final IntentReceiverBase loginReceiver = new IntentReceiverBase("SubmissionQueue") {

        @Override
        protected void onIntentReceived(Intent intent) {
            // Monitoring starts before loading, so a later reconnect triggers processing of the
            // restored entries.
            sessionLifecycle.start();
            loadState();
        }
    };

    private final IntentReceiverBase logoutReceiver = new IntentReceiverBase("SubmissionQueue") {

        @Override
        protected void onIntentReceived(Intent intent) {
            // Entries are saved under the user id carried by the intent, not ApplicationState's
            // user. The in-memory queue is kept until the next loadState clears it.
            sessionLifecycle.stop();
            String userId = intent.getStringExtra("ApplicationState.USER_ID");
            saveStateForUser(userId);
        }
    };

    private final NetworkChangeMonitor.NetworkChangeListener submissionListener =
            new NetworkChangeMonitor.NetworkChangeListener() {

        @Override
        public void onNetworkChanged() {

        }

        // Only a reconnect triggers processing. Network changes and disconnects do nothing.
        @Override
        public void onConnected() {
            processQueue();
        }

        @Override
        public void onDisconnected() {

        }
    };

    /**
     * Field initializers run in textual order, so submissionListener must be declared above this
     * line or the monitor would receive null.
     */
    private final NetworkChangeMonitor sessionLifecycle = new NetworkChangeMonitor(submissionListener, "SubmissionQueue");

    /** Handler that runs the queue operations. */
    private final Handler handler = ThreadRunner.getThreadHandler("SubmissionQueue");

    /** Collection to hold entries to be processed. */
    private Queue<ApiEntity> pendingQueue = new LinkedList<>();

    /** List to hold in-flight entries. */
    private List<ApiEntity> inFlight = new ArrayList<>();

    /** Whether there was a failure and the queue needs to wait to retry tasks. */
    private boolean retryPending;

    /** Map containing classes for each entry type to submit. */
    private static final Map<String, Class<? extends SubmitTask>> classByEntryType =
            new HashMap<>();

    static {
        // Session results
        String sessionResultKey = SessionResult.class.getName();
        // Keys are exact runtime class names, so a subclass of these results finds no task.
        Class<SubmitSessionTask> sessionResultClass = SubmitSessionTask.class;
        classByEntryType.put(sessionResultKey, sessionResultClass);

        // Session component results
        String sessionComponentResultKey = SessionComponentResult.class.getName();
        Class<SubmitSessionComponentTask> sessionComponentResultClass
                = SubmitSessionComponentTask.class;
        classByEntryType.put(sessionComponentResultKey, sessionComponentResultClass);

        // Purchase results
        String purchaseResultKey = PurchaseResult.class.getName();
        Class<SubmitPurchaseTask> purchaseResultClass = SubmitPurchaseTask.class;
        classByEntryType.put(purchaseResultKey, purchaseResultClass);
    }

    public void registerReceivers(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                loginReceiver.registerLocal(new IntentFilter("ApplicationState.ACTION_LOGIN"));
                logoutReceiver.registerLocal(new IntentFilter("ApplicationState.ACTION_LOGOUT"));
            }
        });
    }

    //region Queue Management

    /**
     * Add entry to the queue to be processed later.
     *
     * @param entry Entity to submit.
     */
    public void enqueue(final ApiEntity entry) {
        // The entry is saved to storage before submission starts, so it survives a failure during
        // processing.
        handler.post(new Runnable() {

            @Override
            public void run() {
                Logger.info("SubmissionQueue", "Adding entry to submission queue: %s", entry);
                pendingQueue.add(entry);
                logQueueSizes();
                saveState();
                processQueue();
            }
        });
    }

    /**
     * Loads list of results for current user.
     */
    @SuppressWarnings("unchecked")
    private void loadState() {
        Logger.info("SubmissionQueue", "Loading state...");
        // The queue and in-flight list are emptied first, so with no user they stay empty.
        pendingQueue.clear();
        inFlight.clear();

        User user =  ApplicationState.getInstance().getUser();
        if (user == null) {
            Logger.warn("SubmissionQueue", "Unable to load submission entries: incorrect user");
            return;
        }

        String userId = user.getId();
        List<ApiEntity> entries = SubmissionQueueStorage.loadEntries(userId);
        pendingQueue.addAll(entries);

        logQueueSizes();
        processQueue();
    }

    /**
     * Saves list of results for current user.
     */
    @SuppressWarnings("unchecked")
    private void saveState() {
        Logger.info("SubmissionQueue", "Saving state...");

        User user =  ApplicationState.getInstance().getUser();
        if (user == null) {
            Logger.warn("SubmissionQueue", "Unable to save submission entries: incorrect user");
            return;
        }

        // Save pending session results, including in-flight results
        List<ApiEntity> entries = new ArrayList<>(pendingQueue);
        // An entry saved while in flight is restored as pending on the next load.
        entries.addAll(inFlight);

        String userId = user.getId();
        SubmissionQueueStorage.saveEntries(userId, entries);
    }

    /**
     * Saves list of results for the given user.
     */
    @SuppressWarnings("unchecked")
    private void saveStateForUser(String userId) {
        Logger.info("SubmissionQueue", "Saving state...");

        // Save pending session results, including in-flight results
        List<ApiEntity> entries = new ArrayList<>(pendingQueue);
        entries.addAll(inFlight);

        SubmissionQueueStorage.saveEntries(userId, entries);
    }

    /**
     * Process the collection of results to submit.
     */
    private void processQueue() {
        Logger.info("SubmissionQueue", "Processing submission queue...");

        // While the flag is set, each call schedules another 10 s clear and returns. The first
        // clear after the delay runs processQueue again.
        if (retryPending) {
            // Clear the retry flag after a delay
            Logger.info("SubmissionQueue",
                    "Previous submission encountered an error. Waiting before retry...");
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (retryPending) {
                        retryPending = false;
                        processQueue();
                    }
                }
            }, 10000L); // clear the flag after 10 seconds
            return;
        }

        if (!NetworkUtils.isConnected()) {
            Logger.info("SubmissionQueue",
                    "Unable to process submission queue: network is not reachable");
            return;
        }

        if (pendingQueue.size() <= 0) {
            Logger.info("SubmissionQueue", "Unable to process submission queue: queue is empty");
            return;
        }

        // One entry at a time: the next one starts only from the task callback, so submissions are
        // serial.
        final ApiEntity entry = pendingQueue.poll();
        inFlight.add(entry);
        logQueueSizes();

        Logger.info("SubmissionQueue", "Processing entry %s...", entry);
        final SubmitTask task = createTask(entry);
        // The entry stays in inFlight and is not re-queued, and processing stops until the next
        // trigger.
        if (task == null) {
            Logger.warn("SubmissionQueue", "Unable process submission queue: task is null");
            return;
        }

        Logger.info("SubmissionQueue", "Executing task %s...", task);
        NorlaToApplication.getInstance().getTaskManager().execute(task, new TaskListener<Void>("SubmissionQueue") {

            @Override
            public void onSuccess(Void obj) {
                Logger.info("SubmissionQueue", "Task %s finished", task);
                super.onSuccess(obj);
                inFlight.remove(entry);
                logQueueSizes();
                saveState();
                processQueue();
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                // An entry that loadState dropped was saved for the previous user at logout.
                if (!inFlight.remove(entry)) {
                    return;
                }

                if (e instanceof NorlaToApiException) {
                    NorlaToApiException norlatoEx = (NorlaToApiException) e;
                    int code = norlatoEx.getStatusCode();
                    // Example: 503 gives category 5, which is retried later. 404 gives category 4,
                    // which is dropped. A 2xx code is neither logged nor re-queued, so the entry
                    // is dropped.
                    int codeCategory = code / 100;
                    if (codeCategory != 2) {
                        Logger.error("SubmissionQueue", "Submission of entry %s failed with " +
                                "error code = %s", e, new Object[]{entry, code});

                        if (codeCategory == 4) {
                            // Results that were rejected should not be sent again
                            Logger.error("SubmissionQueue", "Submission of entry %s was rejected" +
                                    " by server. Not resubmitting", e, new Object[]{entry});
                        } else {
                            // If another error occurred, we can try again later. Notify the
                            // queue to wait until trying again.
                            retryPending = true;

                            // Put this entry back on the queue to try again later.
                            Logger.info("SubmissionQueue",
                                    "Adding entry %s to submission queue again", entry);
                            // The entry goes to the tail, behind entries that were already
                            // waiting.
                            pendingQueue.add(entry);
                        }
                    }
                } else if (e instanceof NetworkException) {
                    // Network errors should try again

                    Logger.error("SubmissionQueue", "Submission of entry %s failed", e, new Object[]{entry});
                    // Notify the queue to wait until trying again.
                    retryPending = true;

                    // Put this entry back on the queue to try again later.
                    Logger.info("SubmissionQueue", "Adding entry %s to submission queue again",
                            entry);
                    pendingQueue.add(entry);

                } else{
                    // Any other exception drops the entry for good.
                    Logger.error("SubmissionQueue", "Submission of entry %s was failed. Not " +
                            "resubmitting", e, new Object[]{entry});
                }
                // State is saved after every outcome. After a retryable failure, this call sees
                // retryPending and waits.
                logQueueSizes();
                saveState();
                processQueue();
            }
        });
    }

    private void logQueueSizes() {
        Logger.info("SubmissionQueue", "Queue: %d entries", pendingQueue.size());
        Logger.info("SubmissionQueue", "Pending: %d entries", inFlight.size());
    }

    /**
     * Create a task for submitting this entry.
     *
     * @param entry Entry to create task for.
     * @return      Task to submit the entry
     */
    private static SubmitTask createTask(final ApiEntity entry) {
        String entryClassName = entry.getClass().getName();
        Class<? extends SubmitTask> taskClass = classByEntryType.get(entryClassName);
        if (taskClass == null) {
            Logger.warn("SubmissionQueue", "Unable to create submission task for entry %s: task " +
                    "class not found", entry);
            return null;
        }

        SubmitTask task;
        try {
            // getConstructor needs a public constructor whose parameter type is exactly ApiEntity.
            // Any lookup or instantiation error is caught and gives null.
            Constructor<? extends SubmitTask> ctor =
                    taskClass.getConstructor(new Class[] { ApiEntity.class });
            task = ctor.newInstance(new Object[] { entry });
        } catch (Exception e) {
            Logger.error("SubmissionQueue", "Unable to create submission task for entry %s", e,
                    new Object[]{entry});
            task = null;
        }
        return task;
    }
    //endregion

}

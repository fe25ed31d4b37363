package com.norlato.credentials;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.session.Session;
import com.norlato.core.logging.Logger;
import com.norlato.core.threading.ThreadRunner;
import com.norlato.pt.NorlaToApplication;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.sessions.SessionTask;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * GoogleFitManager that connects to GoogleFit & allows sessions to be recorded.<br>
 * <br>
 * The main client is created together with the {@link #getInstance() singleton}; use {@link #isConnected()} to
 * check it and {@link #reconnect()} to connect it again. {@link #connect(FragmentActivity, ResultCallback)} uses a
 * separate resolution client, and {@link #isResolving()} is true while that client exists.
 *
 * @see GooglePlayErrors
 */
public final class GoogleFitManager
{
    /**
     * The main client and the resolution client share these lists, so both ask for the same APIs
     * and scope. The static block fills them before any client is built.
     */
    private static final List<Api> apis = new ArrayList<>();
    private static final List<Scope> scopes = new ArrayList<>();

    static
    {
        // APIs and scope used for writing fitness sessions
        apis.add(Fitness.SESSIONS_API);
        apis.add(Fitness.HISTORY_API);

        scopes.add(new Scope("https://www.googleapis.com/auth/fitness.activity.write"));
    }

    /** A class for callbacks */
    public interface ResultCallback
    {
        void onResult(int result);
    }

    /**
     * The first call loads Holder, which builds the manager and starts connecting its main client.
     * Class initialization makes this happen only once.
     */
    public static GoogleFitManager getInstance()
    {
        return Holder.instance;
    }

    public interface GoogleFitListener
    {
        void onConnected();
        void onDisconnected();
        void onConnectionFailed();
    }

    // Fields
    /** The client that is actually connected to the Google APIs as seen by GoogleFit */
    private GoogleApiClient client;
    /** The client that is created during resolving, to attempt to make the client
     * {@link #isConnected() connected} */
    private GoogleApiClient resolutionClient;
    /** List of listeners that are interested in knowing about the state of the GoogleFit manager */
    private List<GoogleFitListener> listeners = new ArrayList<>();
    /**
     * IDs of sessions being loaded or inserted; recordSession drops an ID while it is in this set.
     * A successful insert leaves the ID in the set, so this instance never records that session
     * again.
     */
    private Set<String> pendingSessionIds = new HashSet<>();

    /** Builds the main client and starts connecting it. */
    private GoogleFitManager()
    {
        // The main client uses the application context, which has no activity for resolution. Its
        // failures therefore reach listeners as onDisconnected, never as onConnectionFailed.
        client = GoogleClientController.connect(NorlaToApplication.getInstance().getApplicationContext(),
                apis, scopes, new ConnectionCallbacks()
                {
                    @Override public void onConnected()
                    {
                        Logger.log("GoogleFit", "Client is connected");
                        // Notifies a copy of the listener list, so a listener can ask to be
                        // removed while it is being called.
                        for (GoogleFitListener listener : snapshotListeners())
                        {
                            listener.onConnected();
                        }
                    }

                    @Override public void onConnectionSuspended()
                    {
                        Logger.log("GoogleFit", "Client is disconnected");
                        for (GoogleFitListener listener : snapshotListeners())
                        {
                            listener.onDisconnected();
                        }
                    }
                }, new ConnectionFailedListener()
                {
                    @Override public void onConnectionFailed(final ConnectionResult connectionResult)
                    {
                        Logger.log("GoogleFit", "Client is disconnected, cause = %s", connectionResult);
                        for (GoogleFitListener listener : snapshotListeners())
                        {
                            listener.onDisconnected();
                        }
                    }
                });

        client.connect();
    }

    /**
     * Connects a new resolution client, releasing any previous one. The given callback runs when the resolution
     * client connects, is suspended or fails to connect. On success the main client reconnects as well.
     *
     * @param callback  the callback to be run when processing has completed
     */
    public void connect(final FragmentActivity activity, final ResultCallback callback)
    {
        // Any earlier resolution client is released first, so at most one exists at a time.
        releaseResolutionClient();

        // Must equal the code checked in onActivityResult, which declares the same value again.
        final int REQUEST_CODE_RESOLUTION = 9142;
        resolutionClient = GoogleClientController.connect(activity, apis, scopes, REQUEST_CODE_RESOLUTION,
            new ConnectionCallbacks()
            {
                @Override public void onConnected()
                {
                    // The callback runs before the main client reconnects and before the
                    // resolution client is released, so isResolving() is still true inside it.
                    callback.onResult(0);
                    // reconnect the main client so that we're connected in it too
                    client.reconnect();
                    GoogleFitManager.this.releaseResolutionClient();
                }

                @Override public void onConnectionSuspended()
                {
                    // A suspension is reported with the same value connectOnce uses for a
                    // disconnect or failure.
                    callback.onResult(13);
                    // release the resolution client
                    GoogleFitManager.this.releaseResolutionClient();
                }
            }, new ConnectionFailedListener()
            {
                @Override
                public void onConnectionFailed(final ConnectionResult connectionResult)
                {
                    // The resolution client is not released here. It stays until the next connect
                    // or a cancelled resolution, so isResolving() stays true.
                    callback.onResult(connectionResult.getErrorCode());
                }
            }
        );
        resolutionClient.connect();
    }

    private void releaseResolutionClient()
    {
        if (resolutionClient != null)
        {
            resolutionClient.disconnect();
            resolutionClient = null;
        }
    }

    /**
     * Disconnect from the Google APIs, the processing of disconnecting will happen asynchronously and
     * the given callback will run when processing of the disconnection has completed. If the client
     * is already disconnected nothing will happen.
     *
     * @param callback the callback to be run when processing has completed. If the client is
     * already disconnected this won't be called
     */
    public void disconnect(final ResultCallback callback)
    {
        // If this check fails, nothing happens and the callback is never called.
        if (client.isConnected())
        {
            Fitness.ConfigApi.disableFit(client).setResultCallback(new com.google.android.gms.common.api.ResultCallback<Status>()
            {
                @Override
                public void onResult(final Status status)
                {
                    if (!status.isSuccess())
                    {
                        // A failing status with code 5010 is treated like a successful disconnect.
                        // Any other failure goes only to the callback, with its code, and
                        // listeners are not notified.
                        if (status.getStatusCode() != 5010)
                        {
                            Logger.log("GoogleFit", "Client cannot be disconnected, cause=%s, " +
                                                    "code=%s", status.getStatusMessage(), status.getStatusCode());
                            if (callback != null)
                            {
                                callback.onResult(status.getStatusCode());
                            }
                            return;
                        }
                    }
                    Logger.log("GoogleFit", "Client is disconnected, cause=%s, code=%s", status.getStatusMessage(), status.getStatusCode());
                    new AnalyticsManager.ViewActionEvent("Google Fit - Disconnected").send();
                    // Success is reported as 0, before listeners are notified and before the main
                    // client is released.
                    if (callback != null)
                        callback.onResult(0);

                    for (GoogleFitListener listener : snapshotListeners())
                    {
                        listener.onDisconnected();
                    }

                    if (GoogleFitManager.this.client.isConnected())
                    {
                        GoogleFitManager.this.client.disconnect();
                    }
                }
            });
        }
    }

    /** Returns true if the client is currently connected to the Google APIs, false otherwise */
    public boolean isConnected()
    {
        return client.isConnected();
    }

    /**
     * Returns true while a resolution client exists, false otherwise.
     */
    public boolean isResolving()
    {
        return resolutionClient != null;
    }

    /**
     * Connect to the Google APIs manually. You will need to check {@link #isConnected()} manually to
     * see if the client is {@link #isConnected() connected}.
     */
    public void reconnect()
    {
        Logger.log("GoogleFit", "reconnect");
        client.reconnect();
    }

    private List<GoogleFitListener> snapshotListeners()
    {
        // Copy of the listeners, safe to iterate while the list changes
        return new ArrayList<GoogleFitListener>(listeners);
    }

    /**
     * Add a listener to the {@link #getInstance() manager} on the "GoogleFit" runner and then
     * {@link #reconnect() reconnect} the client.
     */
    public void addListener(final GoogleFitListener listener)
    {
        // Every change to the listener list is posted to the "GoogleFit" runner, so adds and
        // removes run in the order they were requested.
        ThreadRunner.postOn("GoogleFit", new Runnable()
        {
            @Override
            public void run()
            {
                listeners.add(listener);
                // Every added listener makes the main client reconnect, even if it is already
                // connected.
                client.reconnect();
            }
        });
    }

    /**
     * Remove a listener from the {@link #getInstance() manager}, this method will do nothing if the
     * listener doesn't exist.
     */
    public void removeListener(final GoogleFitListener listener)
    {
        ThreadRunner.postOn("GoogleFit", new Runnable()
        {
            @Override
            public void run()
            {
                listeners.remove(listener);
            }
        });
    }

    /**
     * Adds a connection listener that reports the first connection success OR failure to the callback
     * and then removes itself.
     */
    private void connectOnce(final ResultCallback callback)
    {
        // Each outcome is posted to the callback on the "GoogleFit" runner before the listener's
        // removal is queued.
        addListener(new GoogleFitListener()
        {
            @Override
            public void onConnected()
            {
                ThreadRunner.postOn("GoogleFit", new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onResult(0);
                    }
                });
                removeListener(this);
            }

            @Override public void onDisconnected()
            {
                ThreadRunner.postOn("GoogleFit", new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A disconnect and a failure both report 13; only 0 means connected.
                        callback.onResult(13);
                    }
                });
                removeListener(this);
            }

            @Override
            public void onConnectionFailed()
            {
                ThreadRunner.postOn("GoogleFit", new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onResult(13);
                    }
                });
                removeListener(this);
            }
        });
    }

    /**
     * This should be called from the Activity's {@link android.app.Activity#onActivityResult(int, int,
     * android.content.Intent) onActivityResult}, so that the resolution client can continue or be
     * released depending on the result of the resolution.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        Logger.log("GoogleFit", "OnConnectionResult, requestCode = %s, resultCode = %s, data = %s", requestCode, resultCode, data);
        final int REQUEST_CODE_RESOLUTION = 9142;
        // Ignores other request codes, and results that arrive when no resolution client exists or
        // it is already connected.
        if (requestCode == REQUEST_CODE_RESOLUTION &&
            resolutionClient != null && !resolutionClient.isConnected())
        {
            // Result codes other than OK and CANCELED leave the resolution client as it is.
            if (resultCode == Activity.RESULT_OK)
            {
                // After a successful resolution the same client tries to connect again. If it
                // connects, its onConnected reconnects the main client.
                resolutionClient.connect();
            }

            if (resultCode == Activity.RESULT_CANCELED)
            {
                // A cancelled resolution is the only place listeners receive onConnectionFailed.
                for (GoogleFitListener listener : snapshotListeners())
                {
                    listener.onConnectionFailed();
                }

                releaseResolutionClient();
            }
        }
    }

    /**
     * Writes an activity session for the given sessionId. Waits for a
     * {@link #connectOnce(ResultCallback) connection} of the client, loads the session and
     * writes it to GoogleFit if it has completed.
     *
     * @param sessionId  the ID of the activity session to record
     */
    public void recordSession(final String sessionId)
    {
        // pendingSessionIds is only checked and filled on the "GoogleFit" runner, so two calls
        // with the same ID cannot both pass the check.
        ThreadRunner.postOn("GoogleFit", new Runnable()
        {
            @Override
            public void run()
            {
                if (!pendingSessionIds.contains(sessionId))
                {
                    pendingSessionIds.add(sessionId);

                    connectOnce(new GoogleFitManager.ResultCallback()
                    {
                        @Override
                        public void onResult(final int result)
                        {
                            // Any non-zero result removes the ID, so the session can be requested
                            // again.
                            if (result == 0)
                            {
                                NorlaToApplication.getInstance().getTaskManager()
                                                .execute(
                                                        new SessionTask(sessionId, true),
                                                        new TaskListener<Session>("GoogleFit")
                                                        {
                                                            @Override
                                                            protected void onSuccess(final Session session)
                                                            {
                                                                super.onSuccess(session);

                                                                // Only insert into Google Fit if the session has completed
                                                                if (session.isCompleted() && session.getCompleteDate() != null)
                                                                {
                                                                    insertSession(session);
                                                                }
                                                                else
                                                                {
                                                                    pendingSessionIds.remove(sessionId);
                                                                    Logger.log("GoogleFit", "Session will not be recorded because it has not completed yet");
                                                                }
                                                            }

                                                            @Override
                                                            protected void onFailure(final Exception exception)
                                                            {
                                                                super.onFailure(exception);
                                                                Logger.logError("GoogleFit", "Error loading session[%s]", exception, sessionId);
                                                                pendingSessionIds.remove(sessionId);
                                                            }
                                                        });
                            }
                            else
                            {
                                pendingSessionIds.remove(sessionId);
                            }
                        }
                    });
                }
            }
        });
    }

    /** Inserts the {@link Session} into Google Fit */
    private void insertSession(final Session session)
    {
        Logger.log("GoogleFit", "Recording session[%s]", session.getId());

        // Time interval of the session
        long startTime = sessionStartTime(session);
        long endTime = session.getCompleteDate().getTime();
        // Only a negative duration puts the end before the start. The end is then moved 1,000,000
        // ms (about 16.7 minutes) past the start, so the interval is never reversed.
        if (endTime < startTime)
            endTime = startTime + 1000000;

        DataSource caloriesSource = new DataSource.Builder()
                .setAppPackageName(NorlaToApplication.getInstance().getPackageName())
                .setDataType(DataType.TYPE_CALORIES_EXPENDED)
                .setStreamName(session.getName() + "-calories expended")
                .setType(0)
                .build();

        DataSet caloriesSet = DataSet.create(caloriesSource);
        DataPoint caloriesPoint = caloriesSet.createDataPoint().setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS);
        // Negative calorie counts are clamped to 0.
        caloriesPoint.getValue(Field.FIELD_CALORIES).setFloat(Math.max(0, session.getCaloriesBurned()));
        caloriesSet.add(caloriesPoint);

        // Build a session object, set start and end times for the activity
        com.google.android.gms.fitness.data.Session gfSession = new com.google.android.gms.fitness.data.Session.Builder()
                .setName(session.getName())
                .setIdentifier(session.getId())
                .setActivity("interval_training")
                .setStartTime(startTime, TimeUnit.MILLISECONDS)
                .setEndTime(endTime, TimeUnit.MILLISECONDS).build();

        // Build a session insert request
        SessionInsertRequest insertRequest = new SessionInsertRequest.Builder()
                .setSession(gfSession)
                .addDataSet(caloriesSet).build();

        // Insert the session and wait for the result
        final int TIMEOUT_SECONDS = 60;
        PendingResult<Status> pendingResult = Fitness.SessionsApi.insertSession(client, insertRequest);

        // Blocks the thread that delivered the session for up to 60 seconds.
        Status status = pendingResult.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);

        // Log the result of the insert
        if (!status.isSuccess())
        {
            Logger.log("GoogleFit", "There was a problem inserting the session: %s", status.getStatusMessage());
            // Only a failed insert frees the ID for another attempt.
            pendingSessionIds.remove(session.getId());
        }
        else
        {
            Logger.log("GoogleFit", "Session[%s] insert was successful!", session.getId());
            new AnalyticsManager.ViewActionEvent("Google Fit - Session Recorded")
                            .put("session_id", session.getId())
                            .put("session_name", session.getName())
                            .send();
        }
    }

    /**
     * Counts back from the completion time by the duration in seconds. Completed at 1,000,000,000
     * ms with a duration of 1800 s gives a start of 998,200,000 ms. The cast to long before
     * multiplying keeps large durations from overflowing int.
     */
    private static long sessionStartTime(final Session session)
    {
        return session.getCompleteDate().getTime() -
               (long)session.getDuration() * 1000;
    }

    /** Holds a Singleton instance of the GoogleFitManager */
    private static class Holder
    {
        /**
         * Built only when getInstance first touches Holder, so the manager and its main client
         * exist only on demand.
         */
        public static GoogleFitManager instance = new GoogleFitManager();
    }
}

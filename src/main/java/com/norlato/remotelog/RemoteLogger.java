/*
 * Keeps a singleton queue of LogMessage entries and uploads it in batches through
 * SendRemoteLogsTask, posting its work to a dedicated handler. start must be called to register
 * two local receivers. An app-background broadcast triggers a flush, and a config-change broadcast
 * sets the level from AppConfigManager. flushRunnable keeps flushing at random 30 to 60 second
 * intervals while entries remain, and flushScheduled prevents a second pending post. Batches whose
 * task fails are appended back to the queue for a later flush.
 */
package com.norlato.remotelog;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.norlato.api.domain.AppConfig;
import com.norlato.api.domain.AppConfig.NorlaToConfig.Logging.Level;
import com.norlato.api.domain.log.LogMessage;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.core.threading.ThreadRunner;
import com.norlato.pt.NorlaToApplication;
import com.norlato.state.AppConfigManager;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.h.SendRemoteLogsTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class RemoteLogger {

    private final Random random = new Random();
    private final List<LogMessage> pendingLogs = new ArrayList<>();

    /**
     * Receiver registration and delayed flushes are both posted to this handler obtained from
     * ThreadRunner.
     */
    private final Handler handler = ThreadRunner.getThreadHandler("RemoteLogger");

    private final IntentReceiverBase backgroundReceiver = new IntentReceiverBase("RemoteLogger") {
        @Override
        protected void onIntentReceived(Intent intent) {
            flush();
        }
    };

    private final IntentReceiverBase configReceiver = new IntentReceiverBase("RemoteLogger") {
        @Override
        protected void onIntentReceived(Intent intent) {
            AppConfig.NorlaToConfig config = AppConfigManager.getInstance().getConfig();
            // A null config leaves the current level unchanged.
            if (config != null) {
                setLevel(config.getLoggingLevel());
            }
        }
    };

    private final Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared first so that scheduleFlush below can post again. The runnable
            // reschedules only if entries were queued when it ran, so the cycle stops once the
            // queue is empty.
            flushScheduled = false;
            if (pendingLogs.size() > 0) {
                flush();
                scheduleFlush();
            }
        }
    };

    /**
     * Stays at DONT_LOG until a config-change broadcast supplies a level.
     */
    private Level logLevel = Level.DONT_LOG;
    private boolean flushScheduled = false;

    private RemoteLogger() {
    }

    public static RemoteLogger getInstance() {
        return InstanceHolder.instance;
    }

    public void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                backgroundReceiver.registerLocal(new IntentFilter("ACTION_APPLICATION_BECOME_BACKGROUND"));
                configReceiver.registerLocal(new IntentFilter("AppConfigManager.ACTION_CONFIG_CHANGED"));
            }
        });
    }

    private void setLevel(Level level) {
        logLevel = level;
    }

    private void scheduleFlush() {
        if (!flushScheduled) {
            handler.postDelayed(flushRunnable, randomDelay());
            flushScheduled = true;
        }
    }

    private void flush() {
        if (!pendingLogs.isEmpty()) {
            int counter = 0;
            // Each pass takes up to the first 1000 entries, and at most two passes run; for
            // example, 2500 queued entries send 1000 and 1000 and leave 500 for the next flush.
            while (pendingLogs.size() > 0 && counter < 2) {
                counter++;

                // sends no more than 2000 logs at a time
                final List<LogMessage> batch = new ArrayList<>(1000);
                int batchCount = 0;
                for (LogMessage log : pendingLogs) {
                    batch.add(log);
                    batchCount++;
                    if (batchCount >= 1000) {
                        break;
                    }
                }

                // removeAll drops every queued entry equal to one in the batch, before the task
                // finishes. If the task fails, the batch is appended at the end of the queue,
                // after any newer entries.
                pendingLogs.removeAll(batch);
                NorlaToApplication.getInstance().getTaskManager().execute(
                        new SendRemoteLogsTask(batch), new TaskListener<Void>("RemoteLogger") {
                            @Override
                            protected void onFailure(Exception e) {
                                super.onFailure(e);
                                pendingLogs.addAll(batch);
                            }
                        }
                );
            }
        }
    }

    /**
     * nextInt(30000) returns 0 to 29999, so a draw of 12345 gives a delay of 42345 ms.
     */
    private long randomDelay() {
        // a random delay within [30000, 60000)
        return random.nextInt(30000) + 30000L;
    }

    /**
     * The holder class is loaded, and the single instance created, on the first getInstance call.
     */
    private static class InstanceHolder {
        public static final RemoteLogger instance = new RemoteLogger();
    }
}

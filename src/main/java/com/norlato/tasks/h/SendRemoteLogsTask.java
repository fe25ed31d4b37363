package com.norlato.tasks.h;

import com.norlato.api.LogsApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.log.LogMessage;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

import java.util.ArrayList;
import java.util.List;

/**
 * A task for sending remote log messages to backend
 */
public final class SendRemoteLogsTask extends CacheableTask<Void> {

    /**
     * The remote log messages to send to backend.
     */
    private final List<LogMessage> remoteLogs = new ArrayList<>();

    /**
     * Creates the task.
     *
     * @param remoteLogs The remote log messages to send to backend.
     */
    public SendRemoteLogsTask(final List<LogMessage> remoteLogs) {
        super(Void.class);

        // Copies the messages, so later changes to the caller's list do not alter what is sent. A
        // null list throws NullPointerException here.
        this.remoteLogs.addAll(remoteLogs);
    }

    /**
     * Sends the remote log messages to backend
     *
     * @return void.
     * @throws NorlaToApiException       If the API returns an error.
     * @throws NetworkUnreachableException If there is a network issue.
     */
    protected Void sendLogs() throws NorlaToApiException, NetworkUnreachableException {
        final LoginResponse authSession = ApplicationState.getInstance().getAuthSession();
        final String distinctId = DistinctIdStorage.getInstance().getDistinctId();

        // All messages go out in one call, and the call is made even when the list is empty.
        LogsApi.getInstance().sendRemoteLogs(authSession, distinctId, remoteLogs);
        return null;
    }

    @Override protected Void execute() throws NorlaToApiException, NetworkUnreachableException {
        return sendLogs();
    }

    @Override protected String getName() {
        // Every message's toString appears in the name, so its length grows with the batch.
        return String.format("SendRemoteLogsTask[remoteLogMessages=%s]", remoteLogs);
    }
}

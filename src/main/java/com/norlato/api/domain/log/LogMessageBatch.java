/*
 * Wraps the messages so Gson writes them as one JSON object with a single "logs" array.
 */
package com.norlato.api.domain.log;

import java.util.List;

/**
 * Request body of the remote logs call: the messages sent in one request.
 */
public final class LogMessageBatch {

    private final List<LogMessage> logs;

    public LogMessageBatch(final List<LogMessage> logs) {
        this.logs = logs;
    }
}

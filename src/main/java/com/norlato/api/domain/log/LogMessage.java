package com.norlato.api.domain.log;

/**
 * One remote log entry, sent to the api inside a {@link LogMessageBatch}.
 */
public final class LogMessage {
}

/*
 * Sends a batch of analytics events to the stats service as a background task. execute delegates
 * to sendEvents. sendEvents reads the auth session and distinct id from their singletons and
 * passes them, with the stored list, to StatsApi.sendStats. The task's result type is Void and it
 * returns null.
 */
package com.norlato.tasks.analytics;

import com.norlato.api.StatsApi;
import com.norlato.api.domain.AnalyticsEvent;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

import java.util.List;

public class SendAnalyticsEventsTask extends CacheableTask {
  /**
   * Stored by reference, not copied, so any change the caller makes to this list before the task
   * runs is what gets sent.
   */
  private final List<AnalyticsEvent> events;

  @Override
  protected Object execute() throws NorlaToApiException, NetworkUnreachableException {
    return sendEvents();
  }

  public SendAnalyticsEventsTask(List<AnalyticsEvent> events) {
    super(Void.class);
    this.events = events;
  }

  protected Void sendEvents() throws NorlaToApiException, NetworkUnreachableException {
    LoginResponse login = ApplicationState.getInstance().getAuthSession();
    String distinctId = DistinctIdStorage.getInstance().getDistinctId();

    StatsApi.getInstance().sendStats(login, distinctId, events);
    return null;
  }

  @Override
  protected String getName() {
    return "SendAnalyticsEventsTask";
  }
}

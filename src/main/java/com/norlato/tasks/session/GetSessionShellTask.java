/*
 * Loads one session shell by id. fetchShell reads the auth session and distinct id and returns
 * what SessionShellsApi.getSessionShell gives back, unchanged. execute declares no checked
 * exceptions.
 */
package com.norlato.tasks.session;

import com.norlato.api.SessionShellsApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.shell.SessionShell;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

public final class GetSessionShellTask extends CacheableTask {
  private final String shellId;

  @Override
  protected Object execute() {
    return fetchShell();
  }

  public GetSessionShellTask(String shellId) {
    super(SessionShell.class);
    this.shellId = shellId;
  }

  @Override
  protected boolean canExecute() {
    return ApplicationState.getInstance().isLoggedIn();
  }

  protected SessionShell fetchShell() {
    LoginResponse login = ApplicationState.getInstance().getAuthSession();
    String distinctId = DistinctIdStorage.getInstance().getDistinctId();

    SessionShellsApi api = SessionShellsApi.getInstance();
    SessionShell s = api.getSessionShell(login, distinctId, shellId);
    return s;
  }

  @Override
  protected String getName() {
    return String.format("GetSessionShellTask[shellId=%s]", shellId);
  }
}

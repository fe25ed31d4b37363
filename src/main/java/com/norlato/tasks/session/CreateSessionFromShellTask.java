/*
 * Asks the server to create a session from a session shell and makes it the current freestyle
 * session. createSession reads the auth session and distinct id and calls
 * SessionShellsApi.createSession. It then ends any freestyle session in SessionManager, installs
 * the new one and returns the whole load result.
 */
package com.norlato.tasks.session;

import com.norlato.api.SessionShellsApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.SessionLoadResult;
import com.norlato.api.exception.NotFoundException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.state.SessionManager;
import com.norlato.tasks.CacheableTask;

public final class CreateSessionFromShellTask extends CacheableTask {
  @Override
  protected Object execute() throws NotFoundException {
    return createSession();
  }

  private final String shellId;

  public CreateSessionFromShellTask(String shellId) {
    super(SessionLoadResult.class);
    this.shellId = shellId;
  }

  protected SessionLoadResult createSession() throws NotFoundException {
    LoginResponse login = ApplicationState.getInstance().getAuthSession();
    String distinctId = DistinctIdStorage.getInstance().getDistinctId();

    final SessionShellsApi sshApi = SessionShellsApi.getInstance();
    SessionLoadResult sessionResult = sshApi.createSession(login, distinctId, shellId);

    SessionManager sm = SessionManager.getInstance();
    // Reached only after the API call returns, so if createSession throws, the existing freestyle
    // session is left untouched. The old session is ended before the new session object is set.
    sm.endFreestyleSession();
    sm.setCurrentFreestyleSession(sessionResult.session);

    return sessionResult;
  }

  @Override
  protected String getName() {
    return String.format("CreateSessionFromShellId[id=%s]", shellId);
  }

  @Override
  protected boolean canExecute() {
    return ApplicationState.getInstance().isLoggedIn();
  }
}

/*
 * Fetches the list of session shells and wraps it in a SessionLists holder. execute calls
 * fetchSessionLists, which reads the auth session and distinct id and calls
 * SessionShellsApi.getSessionShells.
 */
package com.norlato.tasks.session;

import com.norlato.api.SessionShellsApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.shell.SessionShell;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

import java.util.ArrayList;
import java.util.List;

public class GetSessionListsTask extends CacheableTask {
  public static class SessionLists {
    /**
     * The holder's own list, filled by the constructor, so it does not share the list the API
     * returned. The field is final but the list itself stays mutable.
     */
    public final List<SessionShell> sessions = new ArrayList<SessionShell>();

    public SessionLists(List<SessionShell> sessions) {
      this.sessions.addAll(sessions);
    }
  }

  public GetSessionListsTask() {
    super(SessionLists.class);
  }

  @Override
  protected boolean canExecute() {
    return true;
  }

  @Override
  protected Object execute() throws NorlaToApiException, NetworkUnreachableException {
    return fetchSessionLists();
  }

  protected SessionLists fetchSessionLists() throws NorlaToApiException, NetworkUnreachableException {
    LoginResponse login = ApplicationState.getInstance().getAuthSession();
    String distinctId = DistinctIdStorage.getInstance().getDistinctId();

    SessionShellsApi api = SessionShellsApi.getInstance();
    List<SessionShell> sessions = api.getSessionShells(login, distinctId);

    return new SessionLists(sessions);
  }

  @Override
  protected String getName() {
    // String.format with no arguments returns the text unchanged.
    return String.format("GetSessionListsTask");
  }
}

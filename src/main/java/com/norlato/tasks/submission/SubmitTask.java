/*
 * Base for tasks that send one ApiEntity to the server while logged in. execute reads the auth
 * session from ApplicationState and hands it, with the stored entry, to the abstract submitResult.
 * Each subclass implements submitResult for its own API, and the task result is null.
 */
package com.norlato.tasks.submission;

import com.norlato.api.domain.ApiEntity;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkException;
import com.norlato.state.ApplicationState;
import com.norlato.tasks.CacheableTask;

public abstract class SubmitTask extends CacheableTask<Void> {
  private final ApiEntity submissionEntry;

  public SubmitTask(ApiEntity submissionEntry) {
    super(Void.class);
    this.submissionEntry = submissionEntry;
  }

  @Override
  protected boolean canExecute() {
    return ApplicationState.getInstance().isLoggedIn();
  }

  @Override
  protected Void execute() throws NorlaToApiException, NetworkException {
    LoginResponse loginResponse = ApplicationState.getInstance().getAuthSession();
    submitResult(loginResponse, submissionEntry);
    return null;
  }

  @Override
  protected String getName() {
    // Uses the entry's toString; a null entry prints as null.
    return String.format("SubmitTask[submissionEntry=%s]", submissionEntry);
  }

  protected abstract void submitResult(LoginResponse response, ApiEntity result) throws NorlaToApiException,
      NetworkException;
}

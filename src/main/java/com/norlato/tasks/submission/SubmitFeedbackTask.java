/*
 * Sends one Feedback object to the server as a task that needs a login. execute calls
 * submitFeedback, which reads the distinct id and auth session and passes them with the feedback
 * to UserApi2.submitFeedback. The result type is Void and the method returns null.
 */
package com.norlato.tasks.submission;

import com.norlato.api.UserApi2;
import com.norlato.api.domain.Feedback;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

public class SubmitFeedbackTask extends CacheableTask {
  private Feedback feedback;

  public SubmitFeedbackTask(Feedback feedback) {
    super(Void.class);
    this.feedback = feedback;
  }

  @Override
  protected Object execute() throws NorlaToApiException, NetworkException {
    return submitFeedback();
  }

  @Override
  protected boolean canExecute() {
    return ApplicationState.getInstance().isLoggedIn();
  }

  protected Void submitFeedback() throws NorlaToApiException, NetworkException {
    String distinctId = DistinctIdStorage.getInstance().getDistinctId();
    LoginResponse loginResponse = ApplicationState.getInstance().getAuthSession();

    UserApi2.getInstance().submitFeedback(loginResponse, distinctId, feedback);
    return null;
  }

  @Override
  protected String getName() {
    // Names the task by the feedback's hash code, so feedback must be non-null here. Two tasks
    // whose feedback has the same hash code get the same name.
    return String.format("SubmitFeedbackTask[%s]", feedback.hashCode());
  }
}

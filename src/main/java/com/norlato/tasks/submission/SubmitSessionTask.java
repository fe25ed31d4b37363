/*
 * Submits a session result and then announces it with a local broadcast. SubmitTask.execute calls
 * submitResult with the auth session. submitResult posts the entry via SessionsApi.submitSession
 * and, once that returns, broadcasts ACTION_SESSION_SUBMITTED carrying the session id.
 */
package com.norlato.tasks.submission;

import android.content.Intent;

import com.norlato.api.SessionsApi;
import com.norlato.api.domain.ApiEntity;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.SessionResult;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkException;
import com.norlato.core.broadcast.BroadcastHelper;
import com.norlato.state.DistinctIdStorage;

public class SubmitSessionTask extends SubmitTask {
  public static final String ACTION_SESSION_SUBMITTED = "SubmitSessionTask.ACTION_SESSION_SUBMITTED";

  public SubmitSessionTask(ApiEntity submissionEntry) {
    super(submissionEntry);
  }

  @Override
  protected void submitResult(LoginResponse response, ApiEntity result) throws NorlaToApiException, NetworkException {
    String distinctId = DistinctIdStorage.getInstance().getDistinctId();
    SessionsApi.getInstance().submitSession(response, distinctId, result);

    // The entry must be a SessionResult. It is cast only after the submit call has returned.
    sendCompleteEvent((SessionResult)result);
  }

  private void sendCompleteEvent(SessionResult result) {
    String sessionId = result.getSessionId();
    Intent intent = new Intent(ACTION_SESSION_SUBMITTED);
    // Listeners read the id under the literal key SESSION_ID, which has no public constant in this
    // class.
    intent.putExtra("SESSION_ID", sessionId);
    BroadcastHelper.sendLocalBroadcast(intent);
  }
}

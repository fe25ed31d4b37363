/*
 * Submits one session component result through SessionComponentApi.submitResult, adding the
 * distinct id to the auth session that SubmitTask.execute supplies. The base class supplies the
 * login check and the Void result.
 */
package com.norlato.tasks.submission;

import com.norlato.api.SessionComponentApi;
import com.norlato.api.domain.ApiEntity;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkException;
import com.norlato.state.DistinctIdStorage;

public class SubmitSessionComponentTask extends SubmitTask {
  public SubmitSessionComponentTask(ApiEntity submissionEntry) {
    super(submissionEntry);
  }

  @Override
  protected void submitResult(LoginResponse response, ApiEntity result) throws NorlaToApiException, NetworkException {
    String distinctId = DistinctIdStorage.getInstance().getDistinctId();
    SessionComponentApi.getInstance().submitResult(response, distinctId, result);
  }
}

/*
 * Loads one template as a SessionDescriptor. fetchTemplate reads the auth session and distinct id
 * and returns TemplatesApi.getTemplate's result unchanged. execute declares no checked exceptions.
 */
package com.norlato.tasks.template;

import com.norlato.api.TemplatesApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.SessionDescriptor;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

public final class GetTemplateTask extends CacheableTask {
  @Override
  protected Object execute() {
    return fetchTemplate();
  }

  private final String templateId;

  public GetTemplateTask(String templateId) {
    super(SessionDescriptor.class);
    this.templateId = templateId;
  }

  @Override
  protected boolean canExecute() {
    return ApplicationState.getInstance().isLoggedIn();
  }

  protected SessionDescriptor fetchTemplate() {
    LoginResponse login = ApplicationState.getInstance().getAuthSession();
    String distinctId = DistinctIdStorage.getInstance().getDistinctId();
    final TemplatesApi api = TemplatesApi.getInstance();
    SessionDescriptor t = api.getTemplate(login, distinctId, templateId);
    return t;
  }

  @Override
  protected String getName() {
    return String.format("GetTemplateTask[templateId=%s]", templateId);
  }
}

/*
 * Starts a new session from a template and makes it the current freestyle session.
 * createSessionFromTemplate reads the auth session and distinct id and gets the Session from
 * TemplatesApi.startTemplateSession. It then ends any freestyle session in SessionManager and sets
 * the new one before returning it.
 */
package com.norlato.tasks.template;

import com.norlato.api.TemplatesApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.Session;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.state.SessionManager;
import com.norlato.tasks.CacheableTask;

public final class CreateSessionFromTemplateTask extends CacheableTask {
  @Override
  protected Object execute() {
    return createSessionFromTemplate();
  }

  private final String templateId;

  public CreateSessionFromTemplateTask(String templateId) {
    super(Session.class);
    this.templateId = templateId;
  }

  @Override
  protected boolean canExecute() {
    return ApplicationState.getInstance().isLoggedIn();
  }

  protected Session createSessionFromTemplate() {
    LoginResponse login = ApplicationState.getInstance().getAuthSession();
    String distinctId = DistinctIdStorage.getInstance().getDistinctId();
    final TemplatesApi templatesApi = TemplatesApi.getInstance();
    Session session = templatesApi.startTemplateSession(login, distinctId, templateId);
    SessionManager sm = SessionManager.getInstance();
    // Reached only after the server call returns, so a failed start keeps the existing freestyle
    // session. The old session is ended before the new one is set.
    sm.endFreestyleSession();
    sm.setCurrentFreestyleSession(session);
    return session;
  }

  @Override
  protected String getName() {
    return String.format("CreateSessionFromTemplateTask[templateId=%s]", templateId);
  }
}

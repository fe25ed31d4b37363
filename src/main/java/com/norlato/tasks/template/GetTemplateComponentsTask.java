/*
 * Loads the components of one template, limited to the requested component types.
 * fetchTemplateComponents gets the full list from SessionComponentApi.getTemplateComponents and
 * passes it with the type set to ComponentList.filterByType. It wraps the output in a new
 * ComponentList, and execute just delegates to it.
 */
package com.norlato.tasks.template;

import com.norlato.api.SessionComponentApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.SessionComponent.ComponentType;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;
import com.norlato.tasks.sessions.ComponentList;

import java.util.EnumSet;
import java.util.List;

public final class GetTemplateComponentsTask extends CacheableTask {
  @Override
  protected Object execute() throws NorlaToApiException, NetworkUnreachableException {
    return fetchTemplateComponents();
  }

  private final String templateId;
  /**
   * Held by reference, so changes the caller makes to its EnumSet afterwards reach this task.
   */
  private final EnumSet<ComponentType> componentTypes;

  public GetTemplateComponentsTask(String templateId, EnumSet<ComponentType> componentTypes) {
    super(ComponentList.class);
    this.templateId = templateId;
    // A null set means every type: EnumSet.allOf(ComponentType.class) holds all enum constants, so
    // new GetTemplateComponentsTask(id, null) passes the whole set to filterByType.
    this.componentTypes = (componentTypes == null) ? EnumSet.allOf(ComponentType.class) : componentTypes;
  }

  @Override
  protected boolean canExecute() {
    return ApplicationState.getInstance().isLoggedIn();
  }

  protected ComponentList fetchTemplateComponents() throws NorlaToApiException, NetworkUnreachableException {
    LoginResponse login = ApplicationState.getInstance().getAuthSession();
    String distinctId = DistinctIdStorage.getInstance().getDistinctId();

    List<SessionComponent> components = SessionComponentApi.getInstance().getTemplateComponents(login, distinctId, templateId);
    return new ComponentList(ComponentList.filterByType(components, componentTypes));
  }

  @Override
  protected String getName() {
    return String.format("GetTemplateComponentsTask[templateId=%s]", templateId);
  }
}

/*
 * Loads the components of one session shell, limited to the requested component types. The
 * constructor fixes the shell id and the type set. fetchComponents gets the full list from
 * SessionComponentApi.getShellComponents, passes it with the set to ComponentList.filterByType and
 * wraps the output in a new ComponentList.
 */
package com.norlato.tasks.session;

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

public final class GetShellComponentsTask extends CacheableTask {
  @Override
  protected Object execute() throws NorlaToApiException, NetworkUnreachableException {
    return fetchComponents();
  }

  private final String shellId;
  /**
   * Held by reference, so a caller that later changes its EnumSet changes what this task passes
   * on.
   */
  private final EnumSet<ComponentType> componentTypes;

  public GetShellComponentsTask(String shellId, EnumSet<ComponentType> componentTypes) {
    super(ComponentList.class);
    this.shellId = shellId;
    // A null set becomes EnumSet.allOf(ComponentType.class), which holds every enum constant. For
    // example, new GetShellComponentsTask(id, null) hands filterByType all types.
    this.componentTypes = (componentTypes == null) ? EnumSet.allOf(ComponentType.class) : componentTypes;
  }

  @Override
  protected boolean canExecute() {
    return ApplicationState.getInstance().isLoggedIn();
  }

  protected ComponentList fetchComponents() throws NorlaToApiException, NetworkUnreachableException {
    LoginResponse login = ApplicationState.getInstance().getAuthSession();
    String distinctId = DistinctIdStorage.getInstance().getDistinctId();

    List<SessionComponent> components = SessionComponentApi.getInstance().getShellComponents(login, distinctId, shellId);
    return new ComponentList(ComponentList.filterByType(components, componentTypes));
  }

  @Override
  protected String getName() {
    return String.format("GetShellComponentsTask[shelld=%s]", shellId);
  }
}

/*
 * Saves a chosen trainer both locally and on the server. updateTrainer stores it in
 * TrainerPlaceholder first, then sends it with the auth session and distinct id to
 * TrainerApi.updateTrainer. The result type is Void and the method returns null.
 */
package com.norlato.tasks.trainer;

import com.norlato.api.TrainerApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.user.Trainer;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.state.TrainerPlaceholder;
import com.norlato.tasks.CacheableTask;

public final class UpdateTrainerTask extends CacheableTask {
  @Override
  protected Object execute() throws NorlaToApiException, NetworkUnreachableException {
    return updateTrainer();
  }

  private final Trainer trainer;

  public UpdateTrainerTask(Trainer trainer) {
    super(Void.class);
    this.trainer = trainer;
  }

  protected Void updateTrainer() throws NorlaToApiException, NetworkUnreachableException {
    LoginResponse login = ApplicationState.getInstance().getAuthSession();
    String distinctId = DistinctIdStorage.getInstance().getDistinctId();
    // Set before the network call, so the placeholder holds the new trainer even if updateTrainer
    // throws.
    TrainerPlaceholder.getInstance().setTrainer(trainer);

    TrainerApi api = TrainerApi.getInstance();
    api.updateTrainer(login, distinctId, trainer);
    return null;
  }

  @Override
  protected String getName() {
    // Calls trainer.getKey(), so trainer must be non-null for the task to be named.
    return String.format("UpdateTrainerTask[trainer=%s]", trainer.getKey());
  }

  @Override
  protected boolean canExecute() {
    return ApplicationState.getInstance().isLoggedIn();
  }
}

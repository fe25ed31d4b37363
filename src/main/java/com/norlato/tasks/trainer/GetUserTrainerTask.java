/*
 * Fetches the user trainer list from TrainerApi.getUserTrainers. It keeps the first entry's
 * trainer both as the task result and in the TrainerPlaceholder singleton.
 */
package com.norlato.tasks.trainer;

import com.norlato.api.TrainerApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.user.Trainer;
import com.norlato.api.domain.user.TrainerHolder;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.state.TrainerPlaceholder;
import com.norlato.tasks.CacheableTask;

import java.util.List;

public final class GetUserTrainerTask extends CacheableTask {
  @Override
  protected Object execute() throws NorlaToApiException, NetworkUnreachableException {
    return fetchUserTrainer();
  }

  public GetUserTrainerTask() {
    super(Trainer.class);
  }

  @Override
  protected boolean canExecute() {
    return ApplicationState.getInstance().isLoggedIn();
  }

  protected Trainer fetchUserTrainer() throws NorlaToApiException, NetworkUnreachableException {
    LoginResponse login = ApplicationState.getInstance().getAuthSession();
    String distinctId = DistinctIdStorage.getInstance().getDistinctId();

    TrainerApi api = TrainerApi.getInstance();
    List<TrainerHolder> trainers = api.getUserTrainers(login, distinctId);
    // Stays null when the API returns null or an empty list. In that case the placeholder is not
    // touched, so any trainer stored earlier remains there.
    Trainer trainer = null;
    if (trainers != null && trainers.size() > 0) {
      // Only index 0 is used: for holders [A, B], A's trainer is returned and stored while B is
      // ignored.
      trainer = trainers.get(0).getTrainer();
      TrainerPlaceholder.getInstance().setTrainer(trainer);
    }
    return trainer;
  }

  @Override
  protected String getName() {
    return String.format("GetUserTrainerTask");
  }
}

/*
 * Fetches the available trainers and wraps them in a TrainerList. fetchTrainers reads the auth
 * session and distinct id, calls TrainerApi.getTrainers and copies the result into the holder.
 */
package com.norlato.tasks.trainer;

import com.norlato.api.TrainerApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.user.Trainer;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

import java.util.ArrayList;
import java.util.List;

public final class GetTrainersTask extends CacheableTask {
  public static class TrainerList {
    /**
     * Filled by copying in the package-private constructor, so the holder owns its list. The field
     * is final but the list is mutable.
     */
    public final List<Trainer> trainers = new ArrayList<Trainer>();

    TrainerList(List<Trainer> trainers) {
      this.trainers.addAll(trainers);
    }
  }

  @Override
  protected Object execute() throws NorlaToApiException, NetworkUnreachableException {
    return fetchTrainers();
  }

  public GetTrainersTask() {
    super(TrainerList.class);
  }

  @Override
  protected boolean canExecute() {
    return true;
  }

  protected TrainerList fetchTrainers() throws NorlaToApiException, NetworkUnreachableException {
    LoginResponse login = ApplicationState.getInstance().getAuthSession();
    String distinctId = DistinctIdStorage.getInstance().getDistinctId();

    TrainerApi api = TrainerApi.getInstance();
    List<Trainer> trainers = api.getTrainers(login, distinctId);
    return new TrainerList(trainers);
  }

  @Override
  protected String getName() {
    return "GetTrainersTask";
  }
}

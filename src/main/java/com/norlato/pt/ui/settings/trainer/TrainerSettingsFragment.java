/*
 * Lets the user pick their trainer from a dropdown and saves the choice to the server. Each resume
 * fetches the trainer list and then the user's current trainer. After that it rebuilds the
 * dropdown items and reattaches the selection listener. While no trainer is selected, a
 * placeholder row sits at index 0, so the listener shifts positions by one before indexing the
 * list. A new choice is applied locally at once, then sent with an update task whose callback
 * shows and hides a progress dialog.
 */
package com.norlato.pt.ui.settings.trainer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.user.Trainer;
import com.norlato.core.ui.ProgressDialogFragment;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.onboarding.trainer.TrainerActivity;
import com.norlato.pt.ui.settings.common.DropdownSettingView;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.state.ApplicationState;
import com.norlato.storage.assets.AssetsManager;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.trainer.GetTrainersTask;
import com.norlato.tasks.trainer.GetUserTrainerTask;
import com.norlato.tasks.trainer.UpdateTrainerTask;

import java.util.ArrayList;
import java.util.List;

public class TrainerSettingsFragment extends BaseFragment {
	private DropdownSettingView dropdown;
	/**
	 * The same list instance lasts for the fragment's life, and setTrainers replaces its contents.
	 * Its order matches the dropdown items, apart from the optional leading placeholder.
	 */
	private List<Trainer> trainers = new ArrayList<>();
	/**
	 * Null means no trainer is known. It also decides whether refreshSpinner adds the placeholder
	 * row.
	 */
	private Trainer selectedTrainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.f_settings_trainer, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		bindViews(view);
	}

	private void bindViews(View root) {
		dropdown = root.findViewById(R.id.trainer_settings_dropdown);
		dropdown.setTitle(R.string.trainer_settings_trainer);

		((Button) root.findViewById(R.id.trainer_settings_learn_about_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AnalyticsManager.ViewActionEvent("Trainer Settings - Learn - Tapped").send();
				// Passes null when no trainer is selected.
				TrainerActivity.startMe(getContext(), selectedTrainer != null ? selectedTrainer.getId() : null);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		reloadData();
	}

	@Override
	public void reloadData() {
		super.reloadData();

		// Detached first so that rebuilding the adapter and calling setValue during the load are
		// not taken as a user pick. It is reattached only after the user-trainer request finishes,
		// whether it succeeds or fails.
		dropdown.setOnItemSelectedListener(null);

		GetTrainersTask trainersTask = new GetTrainersTask();
		TaskListener<GetTrainersTask.TrainerList> getTrainersListener = new TaskListener<GetTrainersTask.TrainerList>() {
			@Override
			protected void onSuccess(GetTrainersTask.TrainerList trainerList) {
				// The user's trainer is fetched only after the list arrives, so both are known
				// when the dropdown is built.
				GetUserTrainerTask getUserTrainerTask = new GetUserTrainerTask();
				final TaskListener<Trainer> getUserTrainerListener = new TaskListener<Trainer>() {
					@Override
					protected void onSuccess(Trainer trainer) {
						selectedTrainer = trainer;
						setTrainers(trainerList.trainers);
						updateDropdownValue();
						dropdown.setOnItemSelectedListener(itemSelectedListener);
					}

					@Override
					protected void onFailure(Exception exception) {
						// On failure selectedTrainer keeps its previous value. On a first load
						// that is null, so the placeholder is shown.
						setTrainers(trainerList.trainers);
						updateDropdownValue();
						dropdown.setOnItemSelectedListener(itemSelectedListener);
					}
				};
				getTasks().execute(getUserTrainerTask, getUserTrainerListener);

			}

			@Override
			protected void onFailure(Exception exception) {
				// The spinner is rebuilt from whatever list was held before.
				refreshSpinner();
			}
		};
		getTasks().execute(trainersTask, getTrainersListener);
	}

	private void setTrainers(List<Trainer> trainers) {
		this.trainers.clear();
		this.trainers.addAll(trainers);
		refreshSpinner();
	}

	private void refreshSpinner() {
		if (!isAdded() || isDetached()) {
			return;
		}

		List<String> dropdownItems = new ArrayList<>();

		// The placeholder is added only when nothing is selected, which shifts every trainer down
		// by one position.
		if (selectedTrainer == null) {
			dropdownItems.add(getString(R.string.trainer_settings_not_selected));
		}

		for (Trainer trainer : trainers) {
			dropdownItems.add(trainer.getName());
		}

		if (dropdown == null || getActivity() == null) {
			return;
		}

		ArrayAdapter spinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.v_spinner_item, dropdownItems);
		spinnerAdapter.setDropDownViewResource(R.layout.v_spinner_item_dropdown);
		dropdown.setSpinnerAdapter(spinnerAdapter);
	}

	private void updateDropdownValue() {
		if (dropdown == null || !isAdded() || isDetached()) {
			return;
		}

		if (selectedTrainer != null) {
			dropdown.setValue(selectedTrainer.getName());
		} else {
			dropdown.setValue(getString(R.string.trainer_settings_not_selected));
		}
	}

	private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			// For example, with no trainer selected the items are [placeholder, A, B]. Tapping B
			// gives position 2, which becomes 1, so trainers.get(1) is B.
			if (selectedTrainer == null) {
				position = position - 1;
			}

			if (ApplicationState.getInstance().getUser() == null) {
				return;
			}

			// This rejects the placeholder row, which maps to -1, and any index past the list.
			if (position >= trainers.size() || position < 0) {
				return;
			}

			final Trainer trainer = trainers.get(position);

			// Picking the trainer that is already selected sends nothing.
			if (selectedTrainer != null && selectedTrainer.getId().equals(trainer.getId())) {
				return;
			}

			new AnalyticsManager.ViewActionEvent("Trainer Settings - Selected")
					.put("choice", trainer.getKey())
					.send();

			// The choice is applied locally before the server call. refreshSpinner then drops the
			// placeholder, so positions match the list again and setValue by name finds the row.
			selectedTrainer = trainer;
			refreshSpinner();
			dropdown.setValue(trainer.getName());

			UpdateTrainerTask updateTrainerTask = new UpdateTrainerTask(trainer);
			getTasks().execute(updateTrainerTask, setTrainerCallback);

			// Asset states are cleared as soon as the update is queued, without waiting for its
			// result.
			AssetsManager.getInstance().clearAssetStates();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Shared by every trainer update. It shows a progress dialog when the task starts, hides it on
	 * success or failure, and shows the error message on failure.
	 */
	private TaskListener<Void> setTrainerCallback = new TaskListener<Void>() {
		@Override
		protected void onStart() {
			ProgressDialogFragment.showProgress(getNorlaToActivity());
		}

		@Override
		protected void onSuccess(Void result) {
			ProgressDialogFragment.hideProgress(getNorlaToActivity());
		}

		@Override
		protected void onFailure(Exception exception) {
			ProgressDialogFragment.hideProgress(getNorlaToActivity());
			ErrorMessages.showError(getActivity(), exception);
		}
	};
}

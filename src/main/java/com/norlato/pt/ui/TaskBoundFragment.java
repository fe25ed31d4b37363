package com.norlato.pt.ui;

import android.support.v4.app.ListFragment;

import com.norlato.tasks.TaskManager;
import com.norlato.tasks.TaskManagerFactory;

/**
 * This is a base {@link ListFragment} class which starts/stops a {@link TaskManager}
 * with appropriate {@link ListFragment} lifecycle events
 */
public abstract class TaskBoundFragment extends ListFragment implements Reloadable {
	
	private final TaskManager tasks;
	
	public TaskBoundFragment(){
		tasks = TaskManagerFactory.createDefaultManager();
	}
	
	/**
	 * The tasks run only between onStart and onStop, bound to the host activity rather than the
	 * fragment's attach cycle.
	 */
	@Override
	public void onStart() {
		super.onStart();
		tasks.start(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		tasks.stop();
	}
	
	/**
	 * Gets the {@link TaskManager} handler bound to this fragment
	 * @return the handler instance
	 */
	protected final TaskManager getTasks(){
		return tasks;
	}

	@Override
	public void reloadData() {
	}

}

package com.norlato.tasks;

/**
 * Receives the start, success and failure notifications of a task.
 *
 * @param <T> The result type of the task.
 */
public class TaskListener<T> {
	
	private final String tag;
	
	/**
	 * Without a tag, null is passed to ThreadRunner.postOn when onStart is posted.
	 */
	public TaskListener() {
		this(null);
	}
	
	/**
	 * Create a listener with a given tag. The tag identifies the queue on which the listener calls are posted.
	 * 
	 * @param tag The tag under which the listener will be registered.
	 */
	public TaskListener(String tag) {
		this.tag = tag;
	}
	
	/**
	 * This is final so the tag used for posting and as the callback key is always the one given at
	 * construction.
	 */
	public final String getTag() {
		return tag;
	}
	
	/** Called when a task is about to start. */
	protected void onStart() {}
	
	/** Called when a task has completed successfully. */
	protected void onSuccess(T result) {}
	
	/** Called when a task has failed. */
	protected void onFailure(Exception exception) {}
}

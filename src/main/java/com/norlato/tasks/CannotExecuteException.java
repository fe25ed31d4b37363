package com.norlato.tasks;

/**
 * This is raised if the task cannot be executed.
 */
public class CannotExecuteException extends Exception {
	/**
	 * CacheableTask throws this when canExecute returns false, before any cache lookup.
	 */
	public CannotExecuteException(String info) {
		super(info);
	}
}

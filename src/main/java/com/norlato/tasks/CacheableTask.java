package com.norlato.tasks;

import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.retry.DefaultRetryPolicy;
import com.octo.android.robospice.retry.RetryPolicy;

/**
 * A CacheableTask is a task that is executed on a background thread and may return a cached result.
 * <h2>Background Execution</h2>
 * Tasks are defined by overriding {@link #execute()} which is invoked on a background thread.
 * <h2>Caching</h2>
 * Caching is implemented by overriding {@link #getCachedResult()}. By default nothing is cached.
 * 
 * {@link #getCachedResult()} will be run on the same background thread as {@link #execute()} but prior to
 * it. If {@link #getCachedResult()} returns a non-<code>null</code> result, that result is returned to the
 * caller without executing the implementation of {@link #execute()}.
 * 
 * To force-load {@link #execute()} and ignore the cache, use the
 * {@link #CacheableTask(Class, boolean)} constructor instead.
 *
 * @param <T> The result type produced by this task.
 */
public abstract class CacheableTask<T> extends SpiceRequest<T> {

	/**
	 * When true, getCachedResult is never called at all, not just ignored.
	 */
	private final boolean forceLoad;
	
	/**
     * Creates a {@link CacheableTask} which will execute and return an object of type clazz.
     */
    public CacheableTask(final Class<T> clazz) {
		this(clazz, false);
	}

	/**
     * Creates a {@link CacheableTask} which will execute and return an object of type clazz.
     * The task starts with a retry policy that does not retry.
     * 
     * @param forceLoad
     *            whether to force executing the task and ignoring the cached result.
     */
	public CacheableTask(final Class<T> clazz, final boolean forceLoad) {
		super(clazz);
		this.forceLoad = forceLoad;
		// This policy has zero retries, zero delay and zero backoff. Replace it through
		// retryPolicy before submitting.
		setRetryPolicy(new DefaultRetryPolicy(0, 0L, 0.0F));
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * Do not override this method, override {@link #execute()} instead for
	 * implementation.
	 */
	@Override
    public T loadDataFromNetwork() throws Exception {
    	// This is checked before the cache, so a task that cannot execute fails even when a cached
    	// result exists.
    	if (!canExecute()) {
    		throw new CannotExecuteException(getName() + " cannot be executed");
    	}
        final T cached = forceLoad ? null : getCachedResult();
        T result;
        // A null from getCachedResult counts as a miss, so null can never be served as a cached
        // result.
        if (cached != null) {
        	result = cached;
        } else {
        	result = execute();
        }
        return result;
    }

	/**
	 * @return true if this task can be run, false otherwise.
	 */
	protected boolean canExecute() { return true; }
	
	/** @return the name of this task, also used as its request key. */
	protected abstract String getName();
	
	/** @return the result of executing this task. */
	protected abstract T execute() throws Exception;
	
	/**
	 * 
	 * @return the cached result or null if no result is cached.
	 */
	protected T getCachedResult() { return null; }
	
	/**
	 * Returns this, so the policy can be set inline when building and submitting a task.
	 */
	public CacheableTask<T> retryPolicy(final RetryPolicy policy) {
		setRetryPolicy(policy);
		return this;
	}

	@Override
	public String toString() {
		// getName doubles as the request key in TaskManager, so tasks with the same name share one
		// key.
		return getName();
	}
}

/*
 * Retry policy that retries only when the failure's cause is a NorlaToApiException with a 5xx
 * status, and lengthens the delay each time.
 */
package com.norlato.tasks;

import com.norlato.api.exception.NorlaToApiException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.retry.RetryPolicy;

/**
 * Keeps retrying on server errors (5xx), doubling the delay from one to at most ten seconds.
 */
public class BackoffRetryPolicy implements RetryPolicy {

	private boolean retryRequested = false;
	private long backoffMillis;

	@Override
	public int getRetryCount() {
		// A 5xx failure lifts the retry limit entirely; any other failure sets it to zero.
		return retryRequested ? Integer.MAX_VALUE : 0;
	}

	@Override
	public void retry(SpiceException spiceException) {
		if (!(spiceException.getCause() instanceof NorlaToApiException)) {
			retryRequested = false;
		} else {
			NorlaToApiException e = (NorlaToApiException) spiceException.getCause();
			if ((e.getStatusCode() / 100) != 5) {
				retryRequested = false;
			} else {
				retryRequested = true;

				// Successive 5xx failures give delays of 1000, 2000, 4000, 8000, then 10000 ms
				// (since 8000 * 2 exceeds the cap), and 10000 from then on; a non-5xx failure
				// leaves the delay as it was.
				if (backoffMillis < 1000) {
					backoffMillis = 1000;
				} else if (backoffMillis * 2 > 10000) {
					backoffMillis = 10000;
				} else {
					backoffMillis *= 2;
				}
			}
		}
	}

	@Override
	public long getDelayBeforeRetry() {
		return backoffMillis;
	}

}

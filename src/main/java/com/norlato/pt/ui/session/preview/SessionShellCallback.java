/*
 * Once the activity's session task succeeds, fetches that session's shell with a backoff retry
 * policy and passes both the shell and the session to a SessionShellListener, which finishes the
 * preview.
 */
package com.norlato.pt.ui.session.preview;

import android.support.annotation.NonNull;

import com.norlato.api.domain.session.Session;
import com.norlato.tasks.BackoffRetryPolicy;
import com.norlato.tasks.session.GetSessionShellTask;

class SessionShellCallback extends SessionPreviewActivity.SessionTaskCallback<Session>
{
	final SessionPreviewActivity activity;

	SessionShellCallback(@NonNull SessionPreviewActivity activity)
	{
		// activity.super() makes the given activity the enclosing instance of this inner-class
		// subclass.
		activity.super();
		this.activity = activity;
	}

	@Override
	protected void onSuccess(@NonNull Session result)
	{
		super.onSuccess(result);

		activity.getTaskManager().execute(
				new GetSessionShellTask(result.getSessionShellId()).retryPolicy(new BackoffRetryPolicy()),
				new SessionShellListener(this, result));
	}
}

/*
 * Handles the shell fetched for a loaded session. On success it copies the shell's fit-test flag
 * onto the session and shows the program session preview. On failure it shows an error alert, and
 * cancelling or dismissing that alert leaves for the home screen.
 */
package com.norlato.pt.ui.session.preview;

import android.content.Context;
import android.support.annotation.NonNull;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.shell.SessionShell;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.tasks.TaskListener;

class SessionShellListener extends TaskListener<SessionShell>
{
	final SessionShellCallback shellCallback;
	final Session session;

	SessionShellListener(@NonNull SessionShellCallback shellCallback, @NonNull Session session)
	{
		super();

		this.shellCallback = shellCallback;
		this.session = session;
	}

	@Override
	protected void onSuccess(SessionShell result)
	{
		super.onSuccess(result);

		// The flag is set before the preview call, so the session passed on carries the shell's
		// fit-test value.
		session.setFitTest(result.isFitTest());
		shellCallback.activity.showCurrentProgramSessionPreview(session);
	}

	@Override
	protected void onFailure(Exception e)
	{
		super.onFailure(e);

		// Both listeners get this object so they can reach the activity through shellCallback.
		new AlertDialogFragment.AlertBuilder()
			.setMessage(ErrorMessages.getErrorMessage((Context) shellCallback.activity, e))
			.setCancelListener(new ShellErrorCancelListener(this))
			.setDismissListener(new ShellErrorDismissListener(this))
			.build()
			.showInManager(shellCallback.activity.getSupportFragmentManager());
	}
}

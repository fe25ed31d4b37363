/*
 * When the shell error alert is cancelled, opens the home path in a fresh task and finishes the
 * preview activity.
 */
package com.norlato.pt.ui.session.preview;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;

class ShellErrorCancelListener implements AlertDialogFragment.CancelListener
{
	final SessionShellListener listener;

	ShellErrorCancelListener(@NonNull SessionShellListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onCancelled()
	{
		// NEW_TASK together with CLEAR_TASK starts home as the root of a new task and clears the
		// existing back stack.
		AppPathNavigator.openPathWithFlags(
				listener.shellCallback.activity,
				AppPaths.getHome(),
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		listener.shellCallback.activity.finish();
	}
}

/*
 * When the shell error alert is dismissed, does the same as a cancel: it opens the home path in a
 * new task and finishes the preview activity.
 */
package com.norlato.pt.ui.session.preview;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;

class ShellErrorDismissListener implements AlertDialogFragment.DismissListener
{
	final SessionShellListener listener;

	ShellErrorDismissListener(@NonNull SessionShellListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onDismissed()
	{
		// The combined flags replace the whole task, so the preview cannot be reached again with
		// back.
		AppPathNavigator.openPathWithFlags(
				listener.shellCallback.activity,
				AppPaths.getHome(),
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		listener.shellCallback.activity.finish();
	}

}

/*
 * Shows the COPPA message dialog unless one with the same tag is already attached, and compares
 * the stored shown date against the current time.
 */
package com.norlato.pt.ui.utils;

import android.support.v4.app.FragmentManager;

import com.norlato.core.utils.DateUtils;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.pt.R;
import com.norlato.state.AppStatePrefs;

import java.util.Date;

public class CoppaDialogs {
	public static void showCoppaDialog(FragmentManager fragmentManager, boolean ignoreExistingTimeStamp){
		AlertDialogFragment dialog = (AlertDialogFragment) fragmentManager.findFragmentByTag("FRAGMENT_DIALOG_COPPA");

		if(dialog == null)
		{
			AlertDialogFragment.AlertBuilder fragmentBuilder = new AlertDialogFragment.AlertBuilder();
			fragmentBuilder.setMessageId(R.string.about_you_coppa_dialog_message);

			// The shown date is stored only when ignoreExistingTimeStamp is true; otherwise the
			// dialog shows without touching it.
			if (ignoreExistingTimeStamp) {
				AppStatePrefs.setCoppaShownDate(new Date());
			}

			fragmentBuilder.build().show(fragmentManager, "FRAGMENT_DIALOG_COPPA");
		}
	}

	public static boolean isOlderThanOneDay() {
		Date timeToCompare = AppStatePrefs.getCoppaShownDate();
		long duration = DateUtils.difference(new Date(), timeToCompare);

		// one day in milliseconds
		return duration > 86400000L;
	}
}

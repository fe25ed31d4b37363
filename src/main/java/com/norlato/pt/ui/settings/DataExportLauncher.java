/*
 * Builds one send intent that carries all the given content uris as attachments and hands it to
 * the system chooser, so the user picks the receiving app each time.
 */
package com.norlato.pt.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.norlato.pt.R;

import java.util.ArrayList;

/**
 * Shares exported files (such as the zipped logs) through the system chooser.
 */
public final class DataExportLauncher {

	private DataExportLauncher() {
	}

	/**
	 * Opens the chooser to send the files. The receiving app is granted read access to the
	 * content uris. Nothing happens without an activity.
	 */
	public static void launch(Activity activity, ArrayList<Uri> uris) {
		if (activity == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		// The type is fixed to zip whatever the uris point to, and apps are offered by the type
		// they accept.
		intent.setType("application/zip");
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		// Without this flag the chosen app could not open content uris it does not own.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.settings_data_export_chooser_title)));
	}
}

/*
 * Shows a failed services request to the user as a short toast, then reloads the services list
 * whether or not the toast could be shown.
 */
package com.norlato.pt.ui.settings.services;

import android.widget.Toast;

import com.norlato.core.exception.Exception;

class ServicesErrorCallback extends ServicesRequestCallback {

	final ServicesSettingsFragment	fragment;

	ServicesErrorCallback(ServicesSettingsFragment fragment) {
		super(fragment);
		this.fragment = fragment;
	}

	@Override
	public void onError(Exception e) {
		// A detached fragment has no activity to build the toast from, so the message is dropped.
		if (fragment.getActivity() != null) {
			Toast.makeText(fragment.getActivity(), e.resolveMessage(fragment.getActivity()), Toast.LENGTH_SHORT).show();
		}
		fragment.loadServices();
	}
}

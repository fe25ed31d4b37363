/*
 * Abstract base that keeps the services settings fragment it was created for, so subclasses can
 * reach it through getFragment when a request ends; only the error callback is declared here.
 */
package com.norlato.pt.ui.settings.services;

import com.norlato.core.exception.Exception;

/**
 * Base of the callbacks for service requests made from the services settings screen.
 */
abstract class ServicesRequestCallback {

	private final ServicesSettingsFragment	fragment;

	ServicesRequestCallback(ServicesSettingsFragment fragment) {
		this.fragment = fragment;
	}

	ServicesSettingsFragment getFragment() {
		return fragment;
	}

	public abstract void onError(Exception e);
}

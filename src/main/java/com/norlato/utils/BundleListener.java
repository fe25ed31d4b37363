package com.norlato.utils;

import android.os.Bundle;

/**
 * Single-method callback for handing a Bundle to a listener.
 */
public interface BundleListener
{
	/**
	 * On bundle received
	 *
	 * @param bundle Bundle received
	 */
	void onBundleReceived(Bundle bundle);
}

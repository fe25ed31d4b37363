/*
 * Looks up the installed application record for one package through the app's package manager, but
 * only while the user is logged in. canExecute gates the work, and execute delegates to
 * fetchApplicationInfo, whose result type matches the ApplicationInfo class passed to the
 * superclass.
 */
package com.norlato.tasks.misc;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.norlato.core.CoreApplication;
import com.norlato.state.ApplicationState;
import com.norlato.tasks.CacheableTask;

public class AppInstallationStatusTask extends CacheableTask
{
	private final String appPackage;

	public AppInstallationStatusTask(String appPackage)
	{
		super(ApplicationInfo.class, false);
		this.appPackage = appPackage;
	}

	@Override
	protected boolean canExecute()
	{
		return ApplicationState.getInstance().isLoggedIn();
	}

	@Override
	protected Object execute() throws PackageManager.NameNotFoundException
	{
		return fetchApplicationInfo();
	}

	protected ApplicationInfo fetchApplicationInfo() throws PackageManager.NameNotFoundException
	{
		// With flags 0, a package that is not installed surfaces as NameNotFoundException thrown
		// out of execute, not as a null result.
		return CoreApplication.getInstance().getPackageManager().getApplicationInfo(appPackage, 0);
	}

	@Override
	protected String getName()
	{
		return String.format("GetAppInstallationStatusTask[appPackage=%s]", appPackage);
	}
}

// Stand-in for ExoPlayer 2.5 (not served here): the two helpers the app uses.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class Util {

  private Util() {}

  /** Closes the data source, ignoring any IOException. */
  public static void closeQuietly(DataSource dataSource) {
    try {
      if (dataSource != null) {
        dataSource.close();
      }
    } catch (IOException e) {
      // Ignored.
    }
  }

  /** "applicationName/versionName (Linux;Android release) ExoPlayerLib/2.5.4". */
  public static String getUserAgent(Context context, String applicationName) {
    String versionName;
    try {
      versionName = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      versionName = "?";
    }
    return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE
        + ") ExoPlayerLib/2.5.4";
  }
}

/*
 * Finds the log folder under the app's external cache directory without ever creating it, so
 * callers get null both when there is no external cache directory and when no folder has been made
 * there.
 */
package com.norlato.core.logging;

import com.norlato.core.CoreApplication;

import java.io.File;

/**
 * Where the app's log files are kept.
 */
public final class LogFiles
{
    private static final String LOG_DIRECTORY_NAME = "logs";

    /**
     * Private constructor to prevent creation of an instance.
     */
    private LogFiles()
    {
    }

    /**
     * @return the "logs" folder in the app's external cache directory, or {@code null} if there is
     * no such folder.
     */
    public static File getLogDirectory()
    {
        File cacheDir = CoreApplication.getInstance().getExternalCacheDir();
        if ( cacheDir == null )
        {
            return null;
        }
        File logDirectory = new File( cacheDir, LOG_DIRECTORY_NAME );
        // isDirectory is false for a missing path and for a plain file, so neither is returned.
        return logDirectory.isDirectory() ? logDirectory : null;
    }
}

/*
 * Zips the log directory into an archive beside it and returns a Uri for that archive, or null
 * when there is no log directory or compression returns nothing.
 */
package com.norlato.tasks.misc;

import android.net.Uri;

import com.norlato.core.logging.LogFiles;
import com.norlato.core.file.FileCompressor;
import com.norlato.core.file.FileUtils;
import com.norlato.tasks.CacheableTask;

import java.io.File;

public class PrepareLogsTask extends CacheableTask
{
	public PrepareLogsTask()
	{
		super(Uri.class);
	}

	@Override
	protected Object execute()
	{
		return zipLogs();
	}

	protected Uri zipLogs()
	{
		File logFolder = LogFiles.getLogDirectory();
		if (logFolder != null)
		{
			// The archive path is the folder path plus ".zip", so a folder at /data/logs yields
			// /data/logs.zip.
			File zipFile = FileCompressor.compress(logFolder, logFolder.getAbsolutePath() + ".zip");
			if (zipFile != null)
			{
				logFolder.delete();
				return FileUtils.getFileUri(zipFile);
			}
		}

		return null;
	}

	@Override
	protected String getName()
	{
		return "PrepareLogsTask";
	}
}

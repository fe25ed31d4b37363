package com.norlato.storage.assets;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.norlato.api.domain.session.assets.AssetInfo;
import com.norlato.core.file.ExternalStorageUnavailableException;
import com.norlato.core.logging.Logger;
import com.norlato.core.utils.ResourceUtils;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.R;
import com.norlato.state.UserSavedState;

import java.io.File;
import java.util.Map;

/**
 * Download Manager helper class.
 */
public final class DownloadHelper {

	private static final String TAG = "DownloadHelper";

	/**
	 * Created on first use from the application context and reused for every call after that.
	 */
	private static DownloadManager downloadManager;

	/**
	 * Guards choosing the destination file and enqueuing or removing a download, so these steps
	 * from different tasks don't interleave.
	 */
	private static final Object downloadLock = new Object();

	/**
	 * Get initialized DownloadManager instance.
	 */
	private static DownloadManager getDownloadManager() {
		if (downloadManager == null) {
			downloadManager = (DownloadManager) NorlaToApplication.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
		}
		return downloadManager;
	}

	/**
	 * Enqueue new download request with the destination in the cache folder.
	 *
	 * @param url      media URL
	 * @param info     Cached Asset Info
	 * @param moveMode download to the preview folder
	 * @return file download ID
	 */
	public static long enqueueDownload(String url,
	                            AssetInfo info,
	                            Map<String, String> headers,
	                            boolean moveMode)
			throws ExternalStorageUnavailableException {

		Context context = NorlaToApplication.getInstance().getApplicationContext();
		String defaultTitle, mimeType;

		if (info.isAudio()) {
			defaultTitle = context.getString(R.string.fitbit_coach_audio_label);
		} else {
			defaultTitle = context.getString(R.string.fitbit_coach_video_label);
		}

		mimeType = info.getMimeType();

		// Falls back to the audio or video label when the asset has no media to take a name from.
		String title = (info.getMedia() != null) ? info.getMedia().getName() : defaultTitle;

		DownloadManager.Request request = createRequest(url);
		request.setTitle(title);
		// Download only over Wi-Fi for assets
		if ((UserSavedState.isDownloadPermission() && !moveMode)) {
			// Move mode never gets this restriction, and neither does any download when the user
			// setting is off.
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		}
		request.setDescription(defaultTitle);
		// A fixed MIME type is set for every download; the asset's own type only picks the
		// destination folder below.
		request.setMimeType("NorlaTo/NorlaTo");

		// Null headers are allowed and simply add nothing.
		if (headers != null) {
			for (String key : headers.keySet()) {
				request.addRequestHeader(key, headers.get(key));
			}
		}
		synchronized (downloadLock) {
			File cachedAssetFolder = (moveMode) ? AssetsManager.getPreviewFile(mimeType) : AssetsManager.getAssetFile(mimeType);
			// The file name is the Base64 of the URL, so one URL always maps to one file;
			// verifyDiskCache finds cached files with the same encoding.
			File renameFile = new File(cachedAssetFolder, ResourceUtils.encodeBase64(url));

			request.setDestinationUri(Uri.fromFile(renameFile));

			Logger.debug(TAG, "CachedAssetFolder = %s; original url = %s; renameFile = %s", cachedAssetFolder.toString(), url, renameFile.toString());
			return getDownloadManager().enqueue(request);
		}
	}

	/**
	 * Create new downloader request
	 *
	 * @param urlString file URL
	 */
	private static DownloadManager.Request createRequest(String urlString) {
		Uri uri = Uri.parse(urlString);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setVisibleInDownloadsUi(true);

		return request;
	}

	/**
	 * Get download file path by the file ID
	 *
	 * @param downloadId file download ID
	 */
	public static String getLocalUri(long downloadId) {
		// Falls back to an empty string rather than null when the download row can't be read.
		return Uri.parse(queryStringColumn(downloadId, DownloadManager.COLUMN_LOCAL_URI, "")).getPath();
	}

	/**
	 * Cancels download by file ID and all corresponding downloaded files
	 *
	 * @param downloadId file download ID
	 */
	public static void cancelDownload(long downloadId) {
		// Negative IDs, such as the -1 used before anything is enqueued, are ignored.
		if (downloadId >= 0) {
			synchronized (downloadLock) {
				getDownloadManager().remove(downloadId);
			}
		}
	}

	/**
	 * Get file status by file ID
	 *
	 * @param downloadId file download ID
	 */
	public static int getStatus(long downloadId) {
		// A download that can't be found reads as failed, so callers stop waiting on it.
		return queryIntColumn(downloadId, DownloadManager.COLUMN_STATUS, DownloadManager.STATUS_FAILED);
	}

	public static int getFailureReason(long downloadId) {
		// 1000 is returned when the row can't be read; it matches none of the reasons handled
		// specially (404, 410, 1006), so callers treat it as a generic failure.
		return queryIntColumn(downloadId, DownloadManager.COLUMN_REASON, 1000);
	}

	/**
	 * Get number of downloaded bytes by file ID
	 *
	 * @param downloadId file download ID
	 */
	public static int getBytesDownloaded(long downloadId) {
		// 0 when the row can't be read, so progress shows nothing loaded.
		return queryIntColumn(downloadId, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, 0);
	}

	/**
	 * Filtered by a single ID, so at most one row comes back.
	 */
	private static Cursor queryById(long id) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(id);
		return getDownloadManager().query(query);
	}

	/**
	 * Only the first row is read; the default is returned when the cursor is null or empty.
	 */
	private static String queryStringColumn(long id, String column, String defaultValue) {
		Cursor cursor = queryById(id);

		if (cursor == null) {
			Logger.warn(TAG, String.format("Cursor for id %s is null", id));
		} else if (cursor.moveToFirst()) {
			defaultValue = cursor.getString(cursor.getColumnIndex(column));
			cursor.close();
		} else {
			Logger.warn(TAG, String.format("Cursor for id %s is empty", id));
		}
		return defaultValue;
	}

	/**
	 * Same rules as queryStringColumn, reading the column as an int.
	 */
	private static int queryIntColumn(long id, String column, int defaultValue) {
		Cursor cursor = queryById(id);

		if (cursor == null) {
			Logger.warn(TAG, String.format("Cursor for id %s is null", id));
		} else if (cursor.moveToFirst()) {
			defaultValue = cursor.getInt(cursor.getColumnIndex(column));
			cursor.close();
		} else {
			Logger.warn(TAG, String.format("Cursor for id %s is empty", id));
		}
		return defaultValue;
	}
}

/*
 * Tracks asset downloads in progress and works out a display state from connectivity, the WiFi
 * connection and the saved WiFi-only setting, then sends that state as a local broadcast when it
 * changes. A network listener and a local broadcast receiver both call updateDisplayState, which
 * saves the old state so hasDisplayStateChanged can compare the two. The receiver also forwards
 * loading-percentage updates tagged as DOWNLOADING. When the WiFi-only setting changes, each
 * tracked download that is paused, running or pending is cancelled and enqueued again. Events
 * arrive only after start has been called on the instance.
 */
package com.norlato.storage.assets;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;

import com.norlato.api.domain.session.assets.AssetInfo;
import com.norlato.api.domain.session.assets.CachedAssetStatus;
import com.norlato.core.broadcast.BroadcastHelper;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.core.file.ExternalStorageUnavailableException;
import com.norlato.core.logging.Logger;
import com.norlato.core.network.NetworkChangeMonitor;
import com.norlato.core.network.NetworkUtils;
import com.norlato.state.UserSavedState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public final class AssetsDownloadManager
{
	/**
	 * Enum to hold the different display state for the download asset(s)
	 */
	public enum DownloadDisplayState
	{
		/**
		 * Download has not started yet, but it will
		 */
		PREPARE,

		/**
		 * Download has started and currently downloading
		 */
		DOWNLOADING,

		/**
		 * The download has stopped because there is no network or the WiFi-only constraint is not met
		 */
		STOP,

		UNKNOWN
	}

	private final String 				tag 											= "AssetsDownloadManager";

	/**
	 * Every access below synchronizes on this list itself, so the broadcast receiver and outside
	 * callers never iterate it while it is being changed.
	 */
	private final List<AssetInfo>  inProgressList										= new ArrayList<AssetInfo>();

	/**
	 * Written by updateDisplayState, by the receiver (DOWNLOADING) and by setDownloadDisplayState.
	 */
	private DownloadDisplayState downloadDisplayState;

	/**
	 * Snapshot taken at the start of each updateDisplayState call and used only by
	 * hasDisplayStateChanged.
	 */
	private DownloadDisplayState previousDownloadDisplayState;

	private boolean                            hasNetwork;
	private boolean                            isOnWifi;
	private boolean                            wifiOnly;

	private static final Map<String, String>   defaultHeaders						= new HashMap<String, String>();
	static
	{
		// Passed with every request that resumeDownloads enqueues again.
		defaultHeaders.put( "Accept", "video/mp4" );
	}

	private final IntentReceiverBase           broadcastReceiver					= new IntentReceiverBase()
	{
		@Override
		protected void onIntentReceived( final Intent intent )
		{
			String action = intent.getAction();

			if ("ApplicationState.ACTION_CONFIG_SYSTEM_WIFI_PERMISSION_CHANGED".equals(action))
			{
				wifiOnly = UserSavedState.isDownloadPermission();

				// The state is recomputed with the new setting before downloads are restarted and
				// before the change check reads the saved previous state.
				updateDisplayState();
				resumeDownloads();

				if (hasDisplayStateChanged())
				{
					Intent displayIntent = new Intent("AssetDownloadManager.ACTION_UPDATE_DOWNLOAD_DISPLAY");
					displayIntent.putExtra("PrepareAssetTask.EXTRA_ASSET_INFO", downloadDisplayState);

					BroadcastHelper.sendLocalBroadcast(displayIntent);
				}
			}

			// Progress is not forwarded while stopped. Otherwise the state becomes DOWNLOADING, so
			// the next updateDisplayState on WiFi sees DOWNLOADING then PREPARE, reports a change
			// and broadcasts.
			if( "PrepareAssetTask.ACTION_UPDATE_LOADING_PERCENTAGE".equals( action ) && downloadDisplayState != DownloadDisplayState.STOP )
			{
				downloadDisplayState = DownloadDisplayState.DOWNLOADING;
				String sessionName = intent.getStringExtra( "PrepareAssetTask.SESSION_NAME" );
				String mediaId = intent.getStringExtra( "PrepareAssetTask.MEDIA_ID" );
				CachedAssetStatus assetStatus = (CachedAssetStatus) intent.getSerializableExtra( "PrepareAssetTask.EXTRA_ASSET_STATUS" );

				Intent displayIntent = new Intent( "AssetDownloadManager.ACTION_UPDATE_DOWNLOAD_DISPLAY" );
				displayIntent.putExtra( "PrepareAssetTask.SESSION_NAME", sessionName );
				displayIntent.putExtra( "PrepareAssetTask.MEDIA_ID", mediaId );
				displayIntent.putExtra( "PrepareAssetTask.EXTRA_ASSET_STATUS", assetStatus );
				displayIntent.putExtra( "PrepareAssetTask.EXTRA_ASSET_INFO", downloadDisplayState );

				BroadcastHelper.sendLocalBroadcast( displayIntent );
			}
		}
	};

	/**
	 * Listener to notify when the network connectivity has change to WiFi or Mobile
	 */
	private final NetworkChangeMonitor.NetworkChangeListener       networkListener						= new NetworkChangeMonitor.NetworkChangeListener()
	{
		@Override
		public void onNetworkChanged()
		{
			hasNetwork = NetworkUtils.isConnected();
			isOnWifi = NetworkUtils.isWifi();

			updateDisplayState();

			// Nothing changes the state between this call and the check below, so both calls
			// return the same result.
			Logger.log( tag, "hasNetWork[%s] isOnWiFi[%s] isDownloadDisplayStateChanged[%s]", hasNetwork, isOnWifi, hasDisplayStateChanged() );

			if( hasDisplayStateChanged() )
			{
				Intent intent = new Intent( "AssetDownloadManager.ACTION_UPDATE_DOWNLOAD_DISPLAY" );
				intent.putExtra( "PrepareAssetTask.EXTRA_ASSET_INFO", downloadDisplayState );
				BroadcastHelper.sendLocalBroadcast( intent );
			}
		}

		@Override
		public void onConnected()
		{
		}

		@Override
		public void onDisconnected()
		{
		}
	};

	/**
	 * Field initializers run in the order they are written. networkListener must be declared above
	 * this field, or null would be passed here.
	 */
	private final NetworkChangeMonitor        networkMonitor							= new NetworkChangeMonitor( networkListener,
	                                                                                     tag );

	/**
	 * Retrieves a singleton instance of AssetsDownloadManager
	 */
	public static AssetsDownloadManager getInstance()
	{
		return InstanceHolder.instance;
	}

	/**
	 * The instance is built when getInstance first loads this holder class, and class
	 * initialization runs only once.
	 */
	private static class InstanceHolder
	{
		public static final AssetsDownloadManager instance = new AssetsDownloadManager();
	}

	private AssetsDownloadManager()
	{
		hasNetwork = NetworkUtils.isConnected();
		isOnWifi = NetworkUtils.isWifi();

		wifiOnly = UserSavedState.isDownloadPermission();

		// The state is seeded before the update, so the saved previous state is PREPARE rather
		// than null.
		downloadDisplayState = DownloadDisplayState.PREPARE;

		updateDisplayState();
	}

	/**
	 * DON'T FORGET to start the Download Manager
	 */
	public void start()
	{
		networkMonitor.start();

		IntentFilter filter = new IntentFilter();
		filter.addAction( "PrepareAssetTask.ACTION_UPDATE_LOADING_PERCENTAGE" );
		filter.addAction( "ApplicationState.ACTION_CONFIG_SYSTEM_WIFI_PERMISSION_CHANGED" );
		broadcastReceiver.registerLocal( filter );
	}

	public void addToInProgressList( AssetInfo assetInfo )
	{
		Logger.log( tag, "addToInProgressLst url[%s] downloadId[TDB]", assetInfo.getUrl() );

		synchronized( inProgressList )
		{
			inProgressList.add( assetInfo );
		}
	}

	public void removeFromInProgressList( AssetInfo assetInfo )
	{
		Logger.log( tag, "removeFromInProgressList url[%s] downloadId[%d]", assetInfo.getUrl(), assetInfo.getDownloadId() );

		synchronized( inProgressList )
		{
			// List.remove drops only the first element equal to assetInfo.
			inProgressList.remove( assetInfo );
		}
	}

	private void resumeDownloads()
	{
		synchronized( inProgressList )
		{
			try
			{
				for( AssetInfo assetInfo : inProgressList )
				{
					// Downloads that have finished or failed are left alone. Only downloads that
					// are still active are replaced by a new request.
					int status = DownloadHelper.getStatus( assetInfo.getDownloadId() );
					if (status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING)
					{
						DownloadHelper.cancelDownload( assetInfo.getDownloadId() );
						DownloadHelper.enqueueDownload( assetInfo.getUrl(), assetInfo, defaultHeaders, false );
					}
				}
			}
			catch (ExternalStorageUnavailableException e)
			{
				// If any enqueue throws, the loop stops and every tracked download is cancelled.
				// The entries stay in the list.
				for( AssetInfo assetInfo : inProgressList )
				{
					DownloadHelper.cancelDownload( assetInfo.getDownloadId() );
				}
			}
		}
	}

	public void removePausedDownloads()
	{
		synchronized( inProgressList )
		{
			// Removing through the iterator avoids a ConcurrentModificationException while the
			// loop walks the list.
			ListIterator<AssetInfo> listIterator = inProgressList.listIterator();
			while( listIterator.hasNext() )
			{
				AssetInfo assetInfo = listIterator.next();
				if( DownloadHelper.getStatus( assetInfo.getDownloadId() ) == DownloadManager.STATUS_PAUSED )
				{
					Logger.log( tag, "Remove paused download url[%s] downloadId[%d]", assetInfo.getUrl(), assetInfo.getDownloadId() );
					DownloadHelper.cancelDownload( assetInfo.getDownloadId() );
					listIterator.remove();
				}
			}
		}
	}

	/**
	 * Allow to modify the current DownloadDisplayState
	 */
	public void setDownloadDisplayState( DownloadDisplayState downloadDisplayState )
	{
		// previousDownloadDisplayState is not changed here, so the next updateDisplayState
		// compares its result with the value set here.
		this.downloadDisplayState = downloadDisplayState;
	}

	private void updateDisplayState()
	{
		previousDownloadDisplayState = downloadDisplayState;

		// No network gives STOP. WiFi-only set while not on WiFi gives STOP. Every other case
		// gives PREPARE. Example: hasNetwork true, wifiOnly true, isOnWifi false gives STOP.
		if( !hasNetwork )
		{
			downloadDisplayState = DownloadDisplayState.STOP;
		}
		else if( wifiOnly )
		{
			if( !isOnWifi )
			{
				downloadDisplayState = DownloadDisplayState.STOP;
			}
			else
			{
				downloadDisplayState = DownloadDisplayState.PREPARE;
			}
		}
		else
		{
			downloadDisplayState = DownloadDisplayState.PREPARE;
		}
	}

	private boolean hasDisplayStateChanged()
	{
		return previousDownloadDisplayState != downloadDisplayState;
	}

}

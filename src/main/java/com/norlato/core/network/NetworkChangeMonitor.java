package com.norlato.core.network;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.norlato.core.broadcast.IntentReceiverBase;

/**
 * Listens for connectivity changes and notifies a {@link NetworkChangeListener} when the
 * connected or wifi state changes.
 *
 * <p />
 * Call {@link #start()} to register the underlying receiver and {@link #stop()} to unregister it.
 */
public final class NetworkChangeMonitor
{

    /**
     * Something that listens for network changes.
     *
     */
    public static interface NetworkChangeListener
    {
        /**
         * Called when the connected state or the wifi state changes.
         *
         */
        void onNetworkChanged();

        /**
         * Called after any network change from disconnected to connected.
         *
         */
        void onConnected();

        /**
         * Called after any network change from connected to disconnected.
         *
         */
        void onDisconnected();
    }

    /**
     * Notified with no arguments; listeners query NetworkUtils again for the current state.
     */
    private final NetworkChangeListener listener;
    private final IntentReceiverBase receiver;
    private boolean wifiConnected;
    private boolean connected;

    /**
     * Creates a new instance.
     *
     * @param listener listener to notify for network changes.
     * @param action value passed on to the underlying receiver.
     */
    public NetworkChangeMonitor( NetworkChangeListener listener, String action )
    {
        if ( listener == null )
            throw new IllegalArgumentException( "Listener cannot be null" );

        this.listener = listener;
        // Both flags snapshot the state at construction, not at start(), so a change before
        // start() is reported on the first broadcast after it.
        this.connected = NetworkUtils.isConnected();
        this.wifiConnected = NetworkUtils.isWifi();

        this.receiver = new IntentReceiverBase( action )
        {
            @Override
            protected void onIntentReceived( Intent intent )
            {
                onNetworkChanged();
            }
        };
    }

    /**
     * Creates a new instance.
     *
     * @param listener listener to notify for network changes.
     */
    public NetworkChangeMonitor( NetworkChangeListener listener )
    {
        this( listener, null );
    }

    /**
     * Starts listening for network changes.
     */
    public void start()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction( ConnectivityManager.CONNECTIVITY_ACTION );
        this.receiver.registerGlobal( filter );
    }

    /**
     * Stops listening for network changes.
     */
    public void stop()
    {
        this.receiver.unregisterGlobal();
    }

    private void onNetworkChanged()
    {
        boolean newConnected = NetworkUtils.isConnected();
        boolean newWifiConnected = NetworkUtils.isWifi();

        // Compares against the old connected value, which the block below updates only afterwards;
        // this keeps onNetworkChanged firing first for a connect or disconnect.
        if ( wifiConnected != newWifiConnected ||
             connected != newConnected )
        {
            this.wifiConnected = newWifiConnected;
            this.listener.onNetworkChanged();
        }

        // Swapping these two blocks would update connected first and suppress onNetworkChanged for
        // pure connect or disconnect changes.
        if ( connected != newConnected )
        {
            this.connected = newConnected;
            if ( this.connected )
            {
                // Runs on whatever thread delivers the broadcast to the receiver.
                this.listener.onConnected();
            }
            else
            {
                this.listener.onDisconnected();
            }
        }
    }
}

package com.norlato.core.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.norlato.core.CoreApplication;

/**
 * Utility class for querying about network connectivity.
 *
 * <p />
 * To listen for network changes, see {@link NetworkChangeMonitor}.
 *
 */
public final class NetworkUtils
{

    /**
     * Utility for checking network connectivity.
     *
     * @return {@code true} if there is a connection; {@code false} otherwise.
     */
    public static boolean isConnected()
    {
        // No active network counts as disconnected.
        ConnectivityManager cm = (ConnectivityManager) CoreApplication.getInstance().getSystemService(
                Context.CONNECTIVITY_SERVICE );

        if ( cm != null )
        {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if ( ni != null )
            {
                return ni.isConnected();
            }
        }

        return false;
    }

    /**
     * Checks if the network connection is wifi.
     *
     * @return {@code true} if there is wifi connectivity; {@code false} otherwise.
     */
    public static boolean isWifi()
    {
        ConnectivityManager cm = (ConnectivityManager) CoreApplication.getInstance().getSystemService(
                Context.CONNECTIVITY_SERVICE );
        boolean isWifi = false;

        if ( cm != null )
        {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // Checks only the network type, not isConnected(), so this can be true while
            // isConnected() is false.
            isWifi = ( ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI );
        }

        return isWifi;
    }

    /**
     * Gets the connection type.
     *
     * @return connection type.
     */
    public static String getConnectionType()
    {
        ConnectivityManager cm = (ConnectivityManager) CoreApplication.getInstance().getSystemService(
                Context.CONNECTIVITY_SERVICE );

        // "Offline" means an active network exists but is not connected; no active network at all
        // gives "Unknown".
        if ( cm != null )
        {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if ( ni != null )
            {
                if ( ni.isConnected() )
                {
                    switch ( ni.getType() )
                    {
                        case ConnectivityManager.TYPE_WIFI:
                            return "Wifi";

                        case ConnectivityManager.TYPE_MOBILE:
                            return "Cellular";

                        // Any type other than wifi or mobile, such as ethernet, is reported as
                        // "Unknown".
                        default:
                            return "Unknown";
                    }
                }
                else
                {
                    return "Offline";
                }
            }
            else
            {
                return "Unknown";
            }
        }
        else
        {
            return "Unknown";
        }

    }

    /**
     * Gets the sim operator or <code>null</code> if not available.
     *
     * @return the name of the sim operator if available; {@code null} if not.
     */
    public static String getSimOperator()
    {
        TelephonyManager manager = ( TelephonyManager ) CoreApplication.getInstance().getSystemService( Context.TELEPHONY_SERVICE );
        // The operator name is read only once the SIM is ready; any other SIM state gives null.
        if ( manager != null &&
             manager.getSimState() == TelephonyManager.SIM_STATE_READY )
        {
            return manager.getSimOperatorName();
        }
        else
        {
            return null;
        }
    }
}

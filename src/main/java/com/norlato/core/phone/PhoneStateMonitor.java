package com.norlato.core.phone;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.norlato.core.CoreApplication;
import com.norlato.core.utils.ContextUtils;

/**
 * Class used to monitor phone state changes.
 *
 */
public class PhoneStateMonitor
{
    private final PhoneStateListener listener;

    /**
     * Creates a new instance of the phone state monitor.
     *
     * @param listener the listener to notify when phone state changes.
     */
    public PhoneStateMonitor( PhoneStateListener listener )
    {
        // start and stop must use this same instance, because the telephony service matches the
        // listener object when changing listen flags.
        this.listener = listener;
    }

    /**
     * Starts the phone state listener.
     */
    public void start()
    {
        TelephonyManager telephonyManager = getTelephonyManager();
        if ( telephonyManager != null &&
             hasPhoneStatePermission() )
        {
            // Only call state changes are delivered to the listener.
            telephonyManager.listen( this.listener, PhoneStateListener.LISTEN_CALL_STATE );
        }
    }

    /**
     * Stops the phone state listener.
     */
    public void stop()
    {
        TelephonyManager telephonyManager = getTelephonyManager();
        if ( telephonyManager != null &&
             hasPhoneStatePermission() )
        {
            // LISTEN_NONE removes every subscription this listener holds.
            telephonyManager.listen( this.listener, PhoneStateListener.LISTEN_NONE );
        }
    }

    private TelephonyManager getTelephonyManager()
    {
        // Can return null, for example on devices without telephony; start and stop then do
        // nothing.
        return ( ( TelephonyManager ) CoreApplication.getInstance().getSystemService( Context.TELEPHONY_SERVICE ) );
    }

    private boolean hasPhoneStatePermission()
    {
        // On M and later this returns true without a runtime check; before M it checks the granted
        // permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ||
               ContextUtils.hasPermission( CoreApplication.getInstance(), android.Manifest.permission.READ_PHONE_STATE );
    }

}

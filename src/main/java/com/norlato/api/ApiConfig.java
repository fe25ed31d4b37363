/*
 * Holds the process-wide API settings in one lazily created instance, which HttpApiTransport reads
 * to build URLs and headers. The constructor sets nothing, so each getter returns null until its
 * setter has run. The client id and legacy key pass through TimestampXorCipher before they are
 * stored; the other values are stored as given.
 */
package com.norlato.api;

import com.norlato.core.security.TimestampXorCipher;
import com.norlato.core.utils.ResourceUtils;

import java.util.Locale;

public final class ApiConfig
{
    private static class InstanceHolder
    {
        public static ApiConfig INSTANCE = new ApiConfig();
    }

    public static ApiConfig getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    private String clientId;
    private String legacyKey;
    private String applicationId;
    private String host;
    private String scheme;

    private ApiConfig()
    {
    }

    public String getClientId()
    {
        return clientId;
    }

    public void setClientId( byte[] clientId )
    {
        // The bytes are encrypted with the English text of a string resource as key, then
        // decrypted with TimestampXorCipher.getKey(), and the result becomes a String in the
        // platform's default charset.
        byte[] bytes = TimestampXorCipher.encrypt( clientId, ResourceUtils.getString( R.string.error_no_network, Locale.ENGLISH ).getBytes() );
        this.clientId = new String( TimestampXorCipher.decrypt( bytes, TimestampXorCipher.getKey() ) );
    }

    String getLegacyKey()
    {
        return legacyKey;
    }

    public void setLegacyKey( byte[] legacyKey )
    {
        // Same round trip as setClientId, but keyed by a different string resource.
        byte[] bytes = TimestampXorCipher.encrypt( legacyKey, ResourceUtils.getString( R.string.error_login_no_network_old, Locale.ENGLISH ).getBytes() );
        this.legacyKey = new String( TimestampXorCipher.decrypt( bytes, TimestampXorCipher.getKey() ) );
    }

    String getApplicationId()
    {
        return applicationId;
    }

    public void setApplicationId( String applicationId )
    {
        this.applicationId = applicationId;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost( String host )
    {
        this.host = host;
    }

    String getScheme()
    {
        return scheme;
    }

    public void setScheme( String scheme )
    {
        this.scheme = scheme;
    }
}

/*
 * Encodes strings to URL-safe Base64 and back through UTF-8. It also reads string resources in a
 * chosen locale, using resources built from a copy of the application's configuration with the
 * locale replaced. Both resource getters share getLocalizedResources, which builds a new
 * configuration context on every call.
 */
package com.norlato.core.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Base64;

import com.norlato.core.CoreApplication;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Helpers for reading resources in a given locale and for the Base64 form used as cache file
 * names.
 */
public final class ResourceUtils
{
    /**
     * URL-safe and without line breaks, so the result can be used as a file name.
     */
    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;

    /**
     * Private constructor to prevent creation of an instance.
     */
    private ResourceUtils()
    {
    }

    /**
     * Encodes the UTF-8 bytes of a string as URL-safe Base64.
     *
     * @param value the string to encode.
     *
     * @return the encoded string.
     */
    public static String encodeBase64( String value )
    {
        // UTF-8 keeps non-ASCII text reversible. Padding is kept, so a 2-byte input gives 4
        // characters ending in '='. A null value throws NullPointerException from getBytes.
        return Base64.encodeToString( value.getBytes( StandardCharsets.UTF_8 ), BASE64_FLAGS );
    }

    /**
     * Decodes a string made by {@link #encodeBase64(String)}.
     *
     * @param value the encoded string.
     *
     * @return the decoded string.
     *
     * @throws IllegalArgumentException if the value is not valid Base64.
     */
    public static String decodeBase64( String value )
    {
        // Must use the same flags as encodeBase64, so '-' and '_' decode back to the right bits.
        return new String( Base64.decode( value, BASE64_FLAGS ), StandardCharsets.UTF_8 );
    }

    /**
     * Reads a string resource in the given locale, whatever the locale of the app is.
     *
     * @param resId the string resource id.
     * @param locale the locale to read the resource in.
     *
     * @return the string.
     */
    public static String getString( int resId, Locale locale )
    {
        return getLocalizedResources( locale ).getString( resId );
    }

    /**
     * Reads a string array resource in the given locale, whatever the locale of the app is.
     *
     * @param resId the string array resource id.
     * @param locale the locale to read the resource in.
     *
     * @return the strings.
     */
    public static String[] getLocalizedStringArray( int resId, Locale locale )
    {
        return getLocalizedResources( locale ).getStringArray( resId );
    }

    private static Resources getLocalizedResources( Locale locale )
    {
        Context context = CoreApplication.getInstance();
        // Copies the configuration so the application's own is left unchanged. Only the locale
        // differs; settings such as density and night mode carry over.
        Configuration configuration = new Configuration( context.getResources().getConfiguration() );
        configuration.setLocale( locale );
        // A new context is created per call and never cached, so reading a list through
        // getLocalizedStringArray costs one context rather than one per string.
        return context.createConfigurationContext( configuration ).getResources();
    }
}

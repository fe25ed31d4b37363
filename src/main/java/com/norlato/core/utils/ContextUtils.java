/*
 * Walks a context's wrapper chain to find the Activity it belongs to, and checks whether the app
 * holds a runtime permission.
 */
package com.norlato.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Helpers around {@link Context}.
 */
public final class ContextUtils
{
    /**
     * Private constructor to prevent creation of an instance.
     */
    private ContextUtils()
    {
    }

    /**
     * Finds the activity behind a context, looking through any {@link ContextWrapper}s.
     *
     * @param context the context.
     *
     * @return the activity, or {@code null} if the context is not backed by one.
     */
    public static Activity unwrapActivity( Context context )
    {
        // Activity is itself a ContextWrapper, so it is found inside the loop. A null context, or
        // a base context that is not a wrapper, ends the loop with null.
        while ( context instanceof ContextWrapper )
        {
            if ( context instanceof Activity )
            {
                return ( Activity ) context;
            }
            // Steps one layer down. Wrappers can nest several deep before the Activity is reached.
            context = ( ( ContextWrapper ) context ).getBaseContext();
        }
        return null;
    }

    /**
     * @param context the context.
     * @param permission the permission name.
     *
     * @return {@code true} if the app holds the given permission.
     */
    public static boolean hasPermission( Context context, String permission )
    {
        // Any result other than PERMISSION_GRANTED, including a denial, gives false.
        return ContextCompat.checkSelfPermission( context, permission ) == PackageManager.PERMISSION_GRANTED;
    }
}

/*
 * Unchecked exception that carries either a message or a cause, and gives the text to show the
 * user through resolveMessage, which by default is the localized message and can be reworded by
 * subclasses.
 */
package com.norlato.core.exception;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's own exceptions, unchecked so that API errors pass through task and transport
 * code. Its simple name shadows {@link java.lang.Exception} in this package and wherever it is imported.
 */
public class Exception extends RuntimeException
{
    public Exception( String message )
    {
        super( message );
    }

    public Exception( Throwable cause )
    {
        super( cause );
    }

    /**
     * Gives the message to show the user for this error. Subclasses with their own wording
     * override it.
     *
     * @param activity the activity the message is shown in.
     *
     * @return the message.
     */
    public String resolveMessage( FragmentActivity activity )
    {
        // Throwable's default getLocalizedMessage returns getMessage; with the cause constructor
        // that is the cause's toString, or null for a null cause.
        return getLocalizedMessage();
    }
}

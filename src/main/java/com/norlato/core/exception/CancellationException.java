package com.norlato.core.exception;

/**
 * An exception to signal an operation has been cancelled.
 */
public class CancellationException extends Exception
{
    /**
     * Checked, unlike java.util.concurrent.CancellationException, so callers must catch or declare
     * it.
     */
    public CancellationException( String message )
    {
        super( message );
    }
}

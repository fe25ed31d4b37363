package com.norlato.core.file;

import java.io.IOException;

/**
 * Exception class thrown when external storage isn't usable.
 */
public class ExternalStorageUnavailableException extends IOException
{
    /**
     * Extends IOException, so existing IOException handlers also catch it.
     */
    public ExternalStorageUnavailableException( String detailMessage )
    {
        super( detailMessage );
    }
}

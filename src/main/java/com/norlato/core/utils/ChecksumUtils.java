/*
 * Computes a file's MD5 digest by streaming it in fixed-size chunks and returns it Base64-encoded
 * without line breaks, or null when the file can't be opened or read.
 */
package com.norlato.core.utils;

import android.util.Base64;

import com.norlato.core.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File checksums in the form of the HTTP Content-MD5 header: the Base64 of the raw 16-byte MD5
 * digest. The asset host sends and expects this same form.
 */
public final class ChecksumUtils
{
    /**
     * Private constructor to prevent creation of an instance.
     */
    private ChecksumUtils()
    {
    }

    /**
     * Computes the MD5 checksum of a file.
     *
     * @param file the file to read.
     *
     * @return the Base64 of the MD5 digest, or {@code null} if the file can't be read.
     */
    public static String computeChecksum( File file )
    {
        // The try-with-resources block closes the stream on every path, including when a read
        // throws. A missing file fails here with FileNotFoundException, which the IOException
        // catch handles.
        try ( InputStream in = new FileInputStream( file ) )
        {
            MessageDigest digest = MessageDigest.getInstance( "MD5" );
            byte[] buffer = new byte[8192];
            int read;
            // Only the first read bytes of each chunk go into the digest, because the last read
            // usually fills the buffer only partly.
            while ( ( read = in.read( buffer ) ) != -1 )
            {
                digest.update( buffer, 0, read );
            }
            // The 16 digest bytes become 24 Base64 characters, the last two being '=' padding.
            // NO_WRAP keeps a trailing newline out of the string.
            return Base64.encodeToString( digest.digest(), Base64.NO_WRAP );
        }
        catch ( IOException | NoSuchAlgorithmException e )
        {
            Logger.error( "ChecksumUtils", "Unable to compute MD5 of %s", e, file );
            // A failure is logged and reported as null rather than thrown, so callers must check
            // the result before comparing it.
            return null;
        }
    }
}

package com.norlato.core.file;

import com.norlato.core.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Utility used to compress a file into a ZIP archive.
 */
public final class FileCompressor
{
    /**
     * Compresses a file to a destination path
     *
     * @param file the file to compress.
     * @param destinationPath the path to compress the file to.
     *
     * @return a reference to the destination file if the compression was successful. Null
     * otherwise.
     */
    public static File compress( File file, String destinationPath )
    {
        // Every failure returns null after logging, never throws, so callers must check the
        // result.
        if ( file == null )
        {
            Logger.debug( "CompressionUtils", "Unable to compress file: file is null" );
            return null;
        }

        if ( !file.exists() )
        {
            Logger.debug( "CompressionUtils", "Unable to compress file: file doesn't exist" );
            return null;
        }

        if ( destinationPath == null )
        {
            Logger.debug( "CompressionUtils", "Unable to compress file: destination path is null" );
            return null;
        }

        Logger.debug( "CompressionUtils", "Compressing file at path %s to destination path %s", file.getAbsolutePath(), destinationPath );

        File destinationFile = new File( destinationPath );
        try
        {
            // A pre-existing destination is replaced; the return value of the retry is not
            // checked.
            if ( !destinationFile.createNewFile() )
            {
                // If the file already exists, delete it and try to create it again.
                destinationFile.delete();
                destinationFile.createNewFile();
            }
        }
        catch ( IOException e )
        {
            Logger.debug( "CompressionUtils", "Unable to compress file: unable to create file at destination path" );
            return null;
        }

        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        ZipOutputStream zipOutputStream = null;

        IOException exception = null;

        try
        {
            // Buffer size only affects throughput, not the archive contents.
            byte[] buffer = new byte[ 8192 ];
            int chunkSize;

            fileInputStream = new FileInputStream( file );
            fileOutputStream = new FileOutputStream( destinationFile );
            zipOutputStream = new ZipOutputStream( fileOutputStream );

            // Only the bare file name is stored, so the source directory path does not appear in
            // the archive.
            ZipEntry zipEntry = new ZipEntry( file.getName() );

            zipOutputStream.putNextEntry( zipEntry );

            // read() returns -1 at end of stream; with a non-empty buffer it never returns 0.
            while ( ( chunkSize = fileInputStream.read( buffer ) ) > 0 )
            {
                zipOutputStream.write( buffer, 0, chunkSize );
            }
        }
        catch ( IOException e )
        {
            exception = e;
        }
        finally
        {
            if ( fileInputStream != null )
            {
                try
                {
                    fileInputStream.close();
                }
                catch ( IOException e )
                {
                    // We can't close the stream so just continue.
                }
            }

            // Closing the zip stream also closes the wrapped file stream, so that is closed
            // directly only when the zip stream was never created.
            if ( zipOutputStream != null )
            {
                try
                {
                    zipOutputStream.close();
                }
                catch ( IOException e )
                {
                    // Closing writes the archive trailer, so a failure here leaves the archive incomplete.
                    if ( exception == null )
                    {
                        exception = e;
                    }
                }
            }
            else
            if ( fileOutputStream != null )
            {
                try
                {
                    fileOutputStream.close();
                }
                catch ( IOException e )
                {
                    // We can't close the stream so just continue.
                }
            }
        }

        // A failure closing the input stream is ignored; a failure closing the zip stream counts
        // as a compression failure.
        if ( exception == null )
        {
            return destinationFile;
        }
        else
        {
            Logger.error( "CompressionUtils", "Unable to compress file: ", exception );
            // Removes the partial archive so a failed run leaves no file behind.
            destinationFile.delete();
            return null;
        }
    }
}

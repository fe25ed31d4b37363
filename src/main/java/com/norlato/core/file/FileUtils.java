package com.norlato.core.file;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.norlato.core.CoreApplication;
import com.norlato.core.logging.Logger;
import com.norlato.core.utils.ResourceUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to locate files in external storage locations.
 *
 */
public final class FileUtils
{
    /**
     * Evaluated at class load, so CoreApplication must already have an instance. Example: package
     * "a.b" gives "a.b.contentprovider". FileProvider.getUriForFile accepts only an authority a
     * FileProvider is declared under.
     */
    public static final String authority = CoreApplication.getInstance().getPackageName() + ".contentprovider";

    /**
     * Searches file by its name directly inside the directory (subdirectories are not searched).
     *
     * @param fileName file name to search for
     * @param directory location in file system to search in
     *
     * @return first found file or null.
     */
    public static File findFile( String fileName, File directory )
    {
        File target = null;

        // Empty name or null directory returns null without touching the file system.
        if ( !TextUtils.isEmpty( fileName ) && directory != null )
        {
            File[] files = listFilesByName( fileName, directory );
            // listFiles returns null when the directory does not exist or is not a directory.
            if ( files != null && files.length > 0 )
            {
                target = files[0];
                // A matching entry that is a directory is rejected, giving null.
                if ( target.exists() && target.isFile() )
                {
                    return target;
                }
            }
        }
        return null;
    }

    private static File[] listFilesByName( final String filename, File directory )
    {
        // Filtering by exact name means at most one entry can match in a single directory.
        return directory.listFiles( new FilenameFilter()
        {
            @Override
            public boolean accept( File dir, String name )
            {
                return dir.equals( directory ) && filename.equals( name );
            }
        } );
    }

    /**
     * Lists the Base64-decoded names of the files in a given directory and its subdirectories.
     *
     * @param path directory to list files from
     *
     * @return list of decoded file names (not full file path)
     */
    public static List<String> listFileNames( String path )
    {
        // A missing directory gives an empty list; a null path throws NullPointerException from
        // the File constructor.
        List<String> fileNames = new ArrayList<>();
        File dir = new File( path );
        if ( dir.exists() )
        {
            // A null extension array means every file is listed, and true recurses into
            // subdirectories.
            for ( File file : org.apache.commons.io.FileUtils.listFiles( dir, null, true ) )
            {
                if ( file.isFile() )
                {
                    try
                    {
                        // Only the name is decoded, so equal names in different subdirectories
                        // appear more than once.
                        fileNames.add( ResourceUtils.decodeBase64( file.getName() ) );
                    }
                    catch ( IllegalArgumentException e )
                    {
                        // A name that is not valid Base64 is logged and left out rather than
                        // failing the whole listing.
                        Logger.error( "FileUtils", "File name doesn't match Base64 encoding :" + file.getAbsolutePath(), e );
                    }
                }
            }
        }
        return fileNames;
    }

    /**
     * Retrieves the app's external cache directory.
     *
     * <P>By default, this is the <code>Android/data/&lt;package_name&gt;/cache/</code> directory
     * on the share external storage.</p>
     *
     * @return The location of the application's external cache directory.
     *
     * @throws ExternalStorageUnavailableException if the external storage isn't available.
     */
    public static File getCacheDir() throws ExternalStorageUnavailableException
    {
        // The mount state is checked first; getExternalCacheDir can still return null afterwards,
        // hence the second check.
        if ( !isExternalStorageMounted() )
        {
            throw new ExternalStorageUnavailableException( "External storage is not writable" );
        }

        File externalCacheDir;

        externalCacheDir = CoreApplication.getInstance().getExternalCacheDir();

        if ( externalCacheDir == null )
        {
            throw new ExternalStorageUnavailableException( "External storage is not mounted" );
        }

        // Try to create the cache dir, if it doesn't yet exist.
        if ( !externalCacheDir.exists() || !externalCacheDir.isDirectory() )
        {
            // A failed mkdirs is only logged; the directory is still returned and later writes may
            // fail.
            if ( !externalCacheDir.mkdirs() )
            {
                Logger.warn( "FileUtils", "Can't create cache dir at path ", externalCacheDir.getPath() );
            }
        }

        return externalCacheDir;
    }

    /**
     * Deletes the given file.
     *
     * @param file the file to delete.
     *
     * @return {@code true} if the file was successfully deleted; {@code false} otherwise.
     */
    public static boolean deleteFile( File file )
    {
        // A null file throws NullPointerException.
        boolean deleted = file.delete();

        Logger.debug( "FileUtils", "file: %1$s deleted: %2$s", file.getAbsolutePath(), deleted );

        return deleted;
    }

    /**
     * Checks if a given directory is empty.
     *
     * @param folderPath the full path to the folder that we're checking
     *
     * @return false only if the path is a directory that has entries; true otherwise
     */
    public static boolean isDirectoryEmpty( String folderPath )
    {
        boolean empty = true;
        if ( !TextUtils.isEmpty( folderPath ) )
        {
            File folderFile = new File( folderPath );
            // A path that is missing or is a regular file counts as empty.
            if ( folderFile.isDirectory() && folderFile.list() != null && folderFile.list().length != 0 )
            {
                empty = false;
            }
        }

        return empty;
    }

    /**
     * Cleans up the content of a given directory.
     *
     * @param folderPath the path of the directory to clean up
     */
    public static void cleanDirectory( String folderPath )
    {
        if ( !TextUtils.isEmpty( folderPath ) )
        {
            File file = new File( folderPath );

            try
            {
                // A folder that does not exist (IllegalArgumentException) has nothing to clean.
                org.apache.commons.io.FileUtils.cleanDirectory( file );
            }
            catch ( IOException | IllegalArgumentException e )
            {
                // Failure is logged and swallowed; callers get no signal that files remain.
                Logger.warn( "FileUtils", "Fail to clean up files in %s. Reason: %s", file.getAbsolutePath(), e.getLocalizedMessage() );
            }
        }
    }

    /**
     * Checks if the given path is a path to an existing file.
     *
     * @param path the path to check.
     *
     * @return {@code true} if the given path is a path to an existing file; {@code false} otherwise.
     */
    public static boolean isFilePath( String path )
    {
        if ( path != null )
        {
            File file = new File( path );
            if ( isExistingFile( file ) )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if the given file exists and is actually a file instead of a folder.
     *
     * @param file the file to check.
     *
     * @return {@code true} if the given file exists and is a file; {@code false} otherwise.
     */
    public static boolean isExistingFile( File file )
    {
        return fileExists( file ) && file.isFile();
    }

    private static boolean fileExists( File file )
    {
        return file != null && file.exists();
    }

    /**
     * Checks if the external storage is mounted and writable.
     *
     * @return {@code true} if the external storage is mounted; {@code false} otherwise.
     */
    public static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals( state );
    }

    /**
     * Gets the number of available bytes in the cache directory.
     *
     * @return the number of available bytes, or -1 if it can't be determined.
     */
    public static long getAvailableCacheBytes()
    {
        long availableBytes;

        try
        {
            // Goes through getCacheDir, so the directory may be created as a side effect.
            File dataPath = getCacheDir();
            StatFs statFs = new StatFs( dataPath.getPath() );
            // StatFs throws IllegalArgumentException for an unusable path, which is caught below.
            availableBytes = statFs.getAvailableBytes();
        }
        catch ( ExternalStorageUnavailableException | IllegalArgumentException e )
        {
            Logger.warn( "FileUtils", e.getMessage() );
            // -1 is the sentinel for unknown; a real result is zero or more.
            availableBytes = -1;
        }

        Logger.debug( "FileUtils", "CacheDir has %d bytes available", availableBytes );

        return availableBytes;
    }

    /**
     * Gets <code>android.net.Uri</code> for a <code>java.io.File</code>.
     * <p>Below {@code Build.VERSION_CODES#LOLLIPOP} a {@code file://} {@link Uri} is returned,
     * otherwise a {@link FileProvider} content {@link Uri} using {@link #authority}.</p>
     *
     * @param file file to get uri from
     *
     * @return uri of file
     */
    public static Uri getFileUri( File file )
    {
        Uri uri;
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
        {
            uri = Uri.fromFile( file );
        }
        else
        {
            uri = FileProvider.getUriForFile( CoreApplication.getInstance(), authority, file );
        }
        return uri;
    }
}

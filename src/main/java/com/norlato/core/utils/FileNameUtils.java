/*
 * Maps a location to a cache file name by Base64-encoding it.
 */
package com.norlato.core.utils;

/**
 * Names of cached files.
 */
public final class FileNameUtils
{
    /**
     * Private constructor to prevent creation of an instance.
     */
    private FileNameUtils()
    {
    }

    /**
     * Turns a location (a URL or path) into a file name. The name is the URL-safe Base64 of the
     * location, the same form the asset cache uses, so one location always maps to one file.
     *
     * @param location the location.
     *
     * @return the file name.
     */
    public static String toFileName( String location )
    {
        // URL-safe Base64 uses '-' and '_' in place of '+' and '/', so the name holds no path
        // separator. It is about a third longer than the location's UTF-8 bytes.
        return ResourceUtils.encodeBase64( location );
    }
}

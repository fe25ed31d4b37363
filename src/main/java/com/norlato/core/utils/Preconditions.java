/*
 * Guard clauses that reject null or empty arguments with an IllegalArgumentException carrying the
 * caller's message.
 */
package com.norlato.core.utils;

import android.text.TextUtils;

/**
 * Argument checks that throw {@link IllegalArgumentException} with the given message.
 */
public final class Preconditions
{
    /**
     * Private constructor to prevent creation of an instance.
     */
    private Preconditions()
    {
    }

    /**
     * @throws IllegalArgumentException if {@code chars} is {@code null} or empty.
     */
    public static void checkNotEmpty( String msg, CharSequence chars )
    {
        // isEmpty is true only for null and length 0, so a string of spaces passes.
        if ( TextUtils.isEmpty( chars ) )
        {
            throw new IllegalArgumentException( msg );
        }
    }

    /**
     * @throws IllegalArgumentException if {@code obj} is {@code null}.
     */
    public static void checkNotNull( String msg, Object obj )
    {
        // Null is reported as IllegalArgumentException rather than NullPointerException, so both
        // checks throw the same type.
        if ( obj == null )
        {
            throw new IllegalArgumentException( msg );
        }
    }
}

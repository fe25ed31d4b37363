/*
 * Wraps android.util.Log with one group of static methods per level: a message with optional
 * format arguments, a message plus a throwable, and a throwable alone. The aliases (d, warning,
 * logWarning, logError, logException, exception) forward to the main method of their level, so
 * every path ends in the two private helpers. format builds the text from the template and its
 * arguments, and messageOf turns a throwable into the text logged beside its stack trace.
 */
package com.norlato.core.logging;

import android.util.Log;

import java.util.Locale;

/**
 * <p>
 * Static entry point for the app's logging. Every call goes to {@link Log android.util.Log} under
 * the given tag.
 * </p>
 *
 * <p>
 * Messages are {@link String#format(Locale, String, Object...) format strings}; they are formatted
 * only when arguments are given, so a plain message may contain a '%' of its own.
 * </p>
 */
public final class Logger
{
    /**
     * Private constructor to prevent creation of an instance.
     */
    private Logger()
    {
    }

    // ---------------------------------------------------------------------------------------------
    // verbose

    public static void log( String tag, String message, Object... args )
    {
        Log.v( tag, format( message, args ) );
    }

    /**
     * Overload resolution picks this form whenever the argument after the message is statically a
     * Throwable, so that throwable becomes the stack trace and not a format argument.
     */
    public static void log( String tag, String message, Throwable throwable, Object... args )
    {
        Log.v( tag, format( message, args ), throwable );
    }

    /**
     * The logged text is the throwable's own message; one with no message logs the text "null"
     * because messageOf uses String.valueOf.
     */
    public static void log( String tag, Throwable throwable )
    {
        Log.v( tag, messageOf( throwable ), throwable );
    }

    // ---------------------------------------------------------------------------------------------
    // debug

    public static void debug( String tag, String message, Object... args )
    {
        Log.d( tag, format( message, args ) );
    }

    public static void debug( String tag, String message, Throwable throwable, Object... args )
    {
        Log.d( tag, format( message, args ), throwable );
    }

    public static void debug( String tag, Throwable throwable )
    {
        Log.d( tag, messageOf( throwable ), throwable );
    }

    /**
     * Short alias that goes through debug, so it formats the same way.
     */
    public static void d( String tag, String message, Object... args )
    {
        debug( tag, message, args );
    }

    // ---------------------------------------------------------------------------------------------
    // info

    public static void info( String tag, String message, Object... args )
    {
        Log.i( tag, format( message, args ) );
    }

    public static void info( String tag, String message, Throwable throwable, Object... args )
    {
        Log.i( tag, format( message, args ), throwable );
    }

    public static void info( String tag, Throwable throwable )
    {
        Log.i( tag, messageOf( throwable ), throwable );
    }

    // ---------------------------------------------------------------------------------------------
    // warning

    public static void warn( String tag, String message, Object... args )
    {
        Log.w( tag, format( message, args ) );
    }

    public static void warn( String tag, String message, Throwable throwable, Object... args )
    {
        Log.w( tag, format( message, args ), throwable );
    }

    public static void warn( String tag, Throwable throwable )
    {
        // Unlike the other throwable-only methods, this uses Log.w's tag-and-throwable overload,
        // so no text from messageOf is passed.
        Log.w( tag, throwable );
    }

    public static void warning( String tag, String message, Object... args )
    {
        warn( tag, message, args );
    }

    public static void warning( String tag, String message, Throwable throwable, Object... args )
    {
        warn( tag, message, throwable, args );
    }

    public static void warning( String tag, Throwable throwable )
    {
        warn( tag, throwable );
    }

    public static void logWarning( String tag, String message, Object... args )
    {
        warn( tag, message, args );
    }

    // ---------------------------------------------------------------------------------------------
    // error

    public static void error( String tag, String message, Object... args )
    {
        Log.e( tag, format( message, args ) );
    }

    public static void error( String tag, String message, Throwable throwable, Object... args )
    {
        Log.e( tag, format( message, args ), throwable );
    }

    public static void error( String tag, Throwable throwable )
    {
        Log.e( tag, messageOf( throwable ), throwable );
    }

    public static void logError( String tag, String message, Throwable throwable, Object... args )
    {
        error( tag, message, throwable, args );
    }

    public static void logException( String tag, Throwable throwable )
    {
        error( tag, throwable );
    }

    public static void exception( String tag, Throwable throwable )
    {
        error( tag, throwable );
    }

    // ---------------------------------------------------------------------------------------------

    private static String messageOf( Throwable throwable )
    {
        // A null throwable gives a null message, while a non-null throwable without a message
        // gives the text "null".
        return throwable == null ? null : String.valueOf( throwable.getMessage() );
    }

    private static String format( String message, Object... args )
    {
        // With no arguments the message is not formatted, so debug(tag, "100%") logs as it is;
        // passed to String.format, the lone '%' would make it throw. A null message becomes the
        // text "null".
        if ( message == null || args == null || args.length == 0 )
        {
            return String.valueOf( message );
        }
        // Locale.US keeps number formatting fixed whatever the device locale, e.g. "%.1f" of 2.5
        // is always "2.5", never "2,5".
        return String.format( Locale.US, message, args );
    }
}

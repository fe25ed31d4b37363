/*
 * Walks a format string one character at a time into a SpannableStringBuilder. It copies literal
 * text and replaces each placeholder with an argument's text, then sets that argument's spans over
 * it. Sequential and positional placeholders can be mixed: a counter advances only on plain %s,
 * while %N$s picks argument N directly.
 */
package com.norlato.core.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.Collections;
import java.util.List;

/**
 * <p>
 * Formats a string whose arguments are all strings, applying spans to each inserted argument.
 * </p>
 *
 * <p>
 * The format may use {@code %s} (arguments in order), {@code %1$s} (arguments by position) and
 * {@code %%}; other text is copied as is.
 * </p>
 */
public final class SpannableFormatter
{
    /**
     * Private constructor to prevent creation of an instance.
     */
    private SpannableFormatter()
    {
    }

    /**
     * @param format the format, e.g. "Session starts in %s".
     * @param args the arguments with their spans.
     *
     * @return the formatted, spanned text.
     */
    public static CharSequence format( String format, List<SpannedArg> args )
    {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int next = 0;
        int i = 0;
        int length = format.length();
        while ( i < length )
        {
            char c = format.charAt( i );
            // Ordinary characters, and a '%' that is the last character, are copied as they are.
            if ( c != '%' || i + 1 >= length )
            {
                builder.append( c );
                i++;
                continue;
            }

            if ( format.charAt( i + 1 ) == '%' )
            {
                builder.append( '%' );
                i += 2;
                continue;
            }

            // %s or %N$s
            int j = i + 1;
            while ( j < length && Character.isDigit( format.charAt( j ) ) )
            {
                j++;
            }
            int index;
            int end;
            // The positional form needs at least one digit followed by "$s"; anything else falls
            // to the plain %s test.
            if ( j > i + 1 && j + 1 < length && format.charAt( j ) == '$' && format.charAt( j + 1 ) == 's' )
            {
                // Positions are 1-based, so %2$s selects args.get(1). A digit run too large for an
                // int makes parseInt throw NumberFormatException.
                index = Integer.parseInt( format.substring( i + 1, j ) ) - 1;
                end = j + 2;
            }
            else if ( format.charAt( i + 1 ) == 's' )
            {
                // Only plain %s advances the counter. Example: "%2$s and %s" with args A and B
                // gives "B and A", since %s still takes the first argument.
                index = next++;
                end = i + 2;
            }
            else
            {
                // An unknown conversion such as %d keeps its '%', and the following characters are
                // copied on later passes, so "%d" comes out unchanged.
                builder.append( c );
                i++;
                continue;
            }

            // %0$s gives index -1 and throws, as does a placeholder beyond the list; the message
            // names the placeholder.
            if ( index < 0 || index >= args.size() )
            {
                throw new IllegalArgumentException( "No argument for " + format.substring( i, end ) + " in " + format );
            }
            appendArg( builder, args.get( index ) );
            i = end;
        }
        return builder;
    }

    /**
     * Formats with a single argument.
     *
     * @param format the format, with one {@code %s}.
     * @param arg the argument.
     * @param spans the spans to apply to the argument.
     *
     * @return the formatted, spanned text.
     */
    public static CharSequence format( String format, String arg, Object... spans )
    {
        // Wraps the one argument in a list, so only %s or %1$s can refer to it.
        return format( format, Collections.singletonList( new SpannedArg( arg, spans ) ) );
    }

    /**
     * Same as {@link #format(String, String, Object...)}.
     */
    public static CharSequence formatWithSpan( String format, String arg, Object... spans )
    {
        return format( format, arg, spans );
    }

    private static void appendArg( SpannableStringBuilder builder, SpannedArg arg )
    {
        int start = builder.length();
        // A null text is written as "null", as String.format would do.
        String text = arg.getText() == null ? "null" : arg.getText();
        builder.append( text );
        int end = builder.length();
        Object[] spans = arg.getSpans();
        if ( spans != null )
        {
            for ( Object span : spans )
            {
                if ( span != null )
                {
                    // Spans cover exactly the inserted text. EXCLUSIVE_EXCLUSIVE keeps them from
                    // growing over text later inserted at either edge. Null spans are skipped, and
                    // a span object given to two arguments ends up only on the last, because
                    // setting an attached span moves it.
                    builder.setSpan( span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                }
            }
        }
    }
}

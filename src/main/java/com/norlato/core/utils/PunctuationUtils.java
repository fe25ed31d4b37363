/*
 * Decides whether a subtitle line may break between two characters. It applies white-space and
 * punctuation rules first, then a hyphen rule, and a CJK rule last, only for Japanese and Chinese.
 */
package com.norlato.core.utils;

/**
 * Line-break rules used when splitting subtitles.
 */
public final class PunctuationUtils
{
    /**
     * Punctuation that must not start a line.
     */
    private static final String NO_LINE_START = ".,;:!?)]}%\u3001\u3002\uff0c\uff0e\uff1a\uff1b\uff01\uff1f\uff09\u300d\u300f\u3011\u30fc\u2019\u201d";
    /**
     * Punctuation that must not end a line.
     */
    private static final String NO_LINE_END = "([{\u300c\u300e\u3010\uff08\u2018\u201c";

    /**
     * Private constructor to prevent creation of an instance.
     */
    private PunctuationUtils()
    {
    }

    /**
     * Tells whether a line may be broken between two adjacent characters.
     *
     * <p>
     * A break is allowed after white space and after a hyphen. In Chinese and Japanese, which
     * don't separate words with spaces, a break is also allowed next to an ideograph or kana,
     * except before closing and after opening punctuation.
     * </p>
     *
     * @param left the character before the break.
     * @param right the character after the break.
     * @param language the ISO 639 language code of the text, e.g. "en" or "ja"; may be
     * {@code null}.
     *
     * @return {@code true} if the line may be broken between the two characters.
     */
    public static boolean canBreakBetween( char left, char right, String language )
    {
        // Checked first, so a break after a space is allowed even before a character from
        // NO_LINE_START.
        if ( Character.isWhitespace( left ) )
        {
            return true;
        }
        // A break before white space is refused; the break is taken after it instead, where the
        // first rule allows it. These list checks come before the hyphen and CJK rules, so neither
        // can override them.
        if ( Character.isWhitespace( right ) || NO_LINE_START.indexOf( right ) >= 0 || NO_LINE_END.indexOf( left ) >= 0 )
        {
            return false;
        }
        // A hyphen followed by a letter or digit allows a break, as between '-' and 'k' in
        // "well-known". A hyphen before any other character falls through to the later rules.
        if ( left == '-' && Character.isLetterOrDigit( right ) )
        {
            return true;
        }
        // Only the exact codes match, so "ja-JP" or "zh-TW" fall through to false, and a null
        // language just fails both tests. One CJK neighbour is enough: '日' then '本' gives true for
        // "ja" and false for "en".
        if ( "ja".equals( language ) || "zh".equals( language ) )
        {
            return isCjk( left ) || isCjk( right );
        }
        return false;
    }

    /**
     * Tests the character's Unicode block. A char that is half of a surrogate pair lies in a
     * surrogate block, so supplementary ideographs don't count.
     */
    private static boolean isCjk( char c )
    {
        Character.UnicodeBlock block = Character.UnicodeBlock.of( c );
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
               || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
               || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
               || block == Character.UnicodeBlock.HIRAGANA
               || block == Character.UnicodeBlock.KATAKANA
               || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
               || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }
}

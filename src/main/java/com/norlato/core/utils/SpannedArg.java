/*
 * Pairs an argument's text with the spans SpannableFormatter applies over it.
 */
package com.norlato.core.utils;

/**
 * A text argument of {@link SpannableFormatter} with the spans to apply to it.
 */
public class SpannedArg
{
    private final String text;
    private final Object[] spans;

    /**
     * @param text the text put in place of a {@code %s}.
     * @param spans the spans applied over the text, e.g. a TextAppearanceSpan or a ClickableSpan.
     */
    public SpannedArg( String text, Object... spans )
    {
        this.text = text;
        // The array is stored as passed, not copied. The text may be null, and spans may be null
        // or contain nulls; the formatter handles both.
        this.spans = spans;
    }

    public String getText()
    {
        return text;
    }

    public Object[] getSpans()
    {
        return spans;
    }
}

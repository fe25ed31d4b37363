package com.norlato.pt.ui.common;

import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;

import java.text.DecimalFormatSymbols;

/**
 * A key listener allowing decimal numbers to be input, with either
 * a comma or point as the decimal separator.
 */
public class DecimalInputFilter extends DigitsKeyListener {

    /**
     * Both separators are accepted in any locale. One that differs from the locale's separator is
     * converted in filter.
     */
    private final static char[] acceptedChars = {'0','1','2','3','4','5','6','7','8','9', ',', '.'};
    /**
     * The locale is captured when the filter is constructed.
     */
    private DecimalFormatSymbols symbols = new DecimalFormatSymbols();

    DecimalInputFilter()
    {

    }

    @Override
    protected char[] getAcceptedChars() {
        return acceptedChars;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }

    private boolean isSeparator(char value)
    {
        return (value == ','
                || value == '.');
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                              	Spanned dest, int dstart, int dend)
    {
        // super.filter returns null when the source is unchanged. Otherwise the rest works on its
        // result, with indices reset to that result's bounds.
        CharSequence checkedAcceptedString = super.filter(source, start, end, dest, dstart, dend);
        if(checkedAcceptedString != null)
        {
            source = checkedAcceptedString;
            start = 0;
            end = checkedAcceptedString.length();
        }
        // Positions within dest, where -1 means not found.
        int sign = -1;
        int separator = -1;
        int dlen = dest.length();
        // Find the position of the minus and decimal separator
        // BEFORE the replacement string.
        for (int i = 0; i < dstart; i++) {
            char c = dest.charAt(i);
            if (c == '-') {
                sign = i;
            } else if (this.isSeparator(c)) {
                separator = i;
            }
        }
        // Find the position of the minus and decimal separator
        // AFTER the replacement string.
        for (int i = dend; i < dlen; i++) {
            char c = dest.charAt(i);
            if (c == '-') {
                return ""; // Nothing may be inserted before the sign.
            }
            if (this.isSeparator(c)) {
                separator = i;
            }
        }
        // Now check the input source sequence, one character
        // at a time, stripping duplicate signs and separators and
        // converting a separator to the locale's decimal separator.
        SpannableStringBuilder spannableStringBuilder = null;
        // Walks backwards so that deleting character i does not shift characters still to be
        // visited. Builder offsets are i - start.
        for (int i = end - 1; i >= start; --i)
        {
            char c = source.charAt(i);
            boolean strip = false;
            boolean replace = false;
            if (c == '-') {
                // '-' is only allowed once, at the very start
                if (i == start && dstart == 0) {
                    if (sign >= 0) {
                        strip = true;
                    } else {
                        sign = i;
                    }
                } else {
                    strip = true;
                }
            } else if (this.isSeparator(c)) {
                // Do NOT allow multiple separators into the input stream
                if (separator >= 0) {
                    strip = true;
                } else if (c != symbols.getDecimalSeparator()) {
                    replace = true;
                    separator = i;
                } else {
                    separator = i;
                }
            }
            if(strip) {
                // A single stripped keystroke is rejected outright.
                if(end == start + 1) {
                    return "";
                }
                if(spannableStringBuilder == null) {
                    spannableStringBuilder = new SpannableStringBuilder(source, start, end);
                }
                spannableStringBuilder.delete(i - start, i + 1 - start);
            }
            if(replace) {
                if(spannableStringBuilder == null) {
                    spannableStringBuilder = new SpannableStringBuilder(source, start, end);
                }
                // For example, '.' typed where the locale uses ',' becomes ','.
                spannableStringBuilder.replace(i - start, i + 1 - start, Character.toString(symbols.getDecimalSeparator()));
            }
        }
        // null tells the framework to accept the source unchanged.
        if(spannableStringBuilder != null)
            return spannableStringBuilder;// Return a modified string
        else {
            if(checkedAcceptedString != null)
                return checkedAcceptedString;
            else
                return null;
        }
    }
}

/*
 * Tests an e-mail address against the platform's EMAIL_ADDRESS pattern.
 */
package com.norlato.core.utils;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks the form of an e-mail address.
 */
public final class EmailValidator
{
    /**
     * Private constructor to prevent creation of an instance.
     */
    private EmailValidator()
    {
    }

    /**
     * @param email the address to check.
     *
     * @return {@code true} if the address is not empty and has the form of an e-mail address.
     */
    public static boolean isValidEmail( String email )
    {
        // isEmpty handles null first, so the matcher never sees null. matches() requires the whole
        // string to fit the pattern, so surrounding spaces fail.
        return !TextUtils.isEmpty( email ) && Patterns.EMAIL_ADDRESS.matcher( email ).matches();
    }
}

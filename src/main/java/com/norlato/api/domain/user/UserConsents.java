/*
 * Wraps the ConsentTexts read from the key consents; getConsents may return null.
 */
package com.norlato.api.domain.user;

public class UserConsents {
    private ConsentTexts consents;

    public ConsentTexts getConsents() {
        return consents;
    }
}

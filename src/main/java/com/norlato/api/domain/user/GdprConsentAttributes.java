/*
 * Attributes of one consent: category is always "gdpr", and agree holds the user's choice.
 */
package com.norlato.api.domain.user;

class GdprConsentAttributes {
    private String category;
    private boolean agree;

    // -----------------------------------------------
    // Constructors
    // -----------------------------------------------

    GdprConsentAttributes(boolean agree) {
        category = "gdpr";
        this.agree = agree;
    }
}

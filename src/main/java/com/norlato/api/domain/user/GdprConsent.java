/*
 * Package-private consent body that pairs the fixed type "consent" with a category id and
 * attributes holding the agree flag.
 */
package com.norlato.api.domain.user;

class GdprConsent {
    private String type = "consent";
    private GdprCategory id;
    private GdprConsentAttributes attributes;

    // -----------------------------------------------
    // Constructors
    // -----------------------------------------------

    GdprConsent(GdprCategory category, boolean agree) {
        id = category;
        attributes = new GdprConsentAttributes(agree);
    }
}

/*
 * Request body listing one GdprConsent built from the category with a true flag; a null category
 * leaves the list null.
 */
package com.norlato.api.domain.user;

import java.util.Collections;
import java.util.List;

public class GdprConsentRequest {
    private List<GdprConsent> data;

    public GdprConsentRequest(GdprCategory category) {
        if (category != null) {
            data = Collections.singletonList(new GdprConsent(category, true));
        }
    }
}

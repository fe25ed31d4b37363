/*
 * Serializable GDPR status record that holds an id and the attributes listing required consents;
 * only the attributes are exposed.
 */
package com.norlato.api.domain.user;

import java.io.Serializable;

public class GdprStatus implements Serializable {

    private String id;

    private GdprStatusAttributes attributes;

    // -----------------------------------------------
    // Functions
    // -----------------------------------------------

    public GdprStatusAttributes getAttributes() {
        return attributes;
    }
}

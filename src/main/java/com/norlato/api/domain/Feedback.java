/*
 * Immutable request body for user feedback. Gson writes the four final fields under their own
 * names since there are no annotations or getters, so renaming a field changes the JSON key sent.
 */
package com.norlato.api.domain;

import java.util.Map;

/**
 * User feedback sent to the api. context holds extra key/value details about where the feedback
 * was written.
 */
public final class Feedback {

    private final String text;
    private final Map<String, String> context;
    private final String subject;
    private final String email;

    public Feedback(final String text, final Map<String, String> context, final String subject, final String email) {
        this.text = text;
        this.context = context;
        this.subject = subject;
        this.email = email;
    }
}

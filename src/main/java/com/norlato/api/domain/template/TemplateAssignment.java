package com.norlato.api.domain.template;

/**
 * Result of adding or reading a favorite template. Callers only check that the call succeeded.
 */
public final class TemplateAssignment {
}

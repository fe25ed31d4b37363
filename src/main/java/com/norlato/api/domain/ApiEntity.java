package com.norlato.api.domain;

/**
 * Base of the results that are queued for submission (session, session component and purchase
 * results). The submission queue stores each entry under the name of its concrete class, so
 * subclasses add the fields that are sent.
 */
public abstract class ApiEntity {
}

package com.norlato.api.domain;

/**
 * Base of the objects the api returns as entities, such as session items and uploaded assets.
 */
public abstract class DomainEntity {
}

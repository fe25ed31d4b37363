package com.norlato.api.domain;

/**
 * An asset stored by the api, as returned in an asset response.
 */
public class DomainAsset extends DomainEntity {
}

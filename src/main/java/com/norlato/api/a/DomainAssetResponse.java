package com.norlato.api.a;

import com.norlato.api.domain.DomainAsset;

/**
 * Fixes T as DomainAsset so asset deserializes as a concrete type.
 */
public final class DomainAssetResponse extends AssetResponse<DomainAsset> {}

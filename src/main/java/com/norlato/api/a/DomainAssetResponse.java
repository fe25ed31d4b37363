package com.norlato.api.a;

import com.norlato.api.domain.UploadedAsset;

/**
 * Fixes T as UploadedAsset so asset deserializes as a concrete type.
 */
public final class DomainAssetResponse extends AssetResponse<UploadedAsset> {}

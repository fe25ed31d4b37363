/*
 * Generic response wrapper whose asset field Gson fills; getAsset returns it, or null when the
 * response had none.
 */
package com.norlato.api.a;

import com.norlato.api.domain.DomainEntity;

import java.util.List;

/**
 * Encapsulates api response messages
 */
public abstract class AssetResponse<T extends DomainEntity> {

    private T asset;
    private List<T> objects;

    public T getAsset() {
        return asset;
    }

}

package com.norlato.purchase;

import com.norlato.api.domain.purchase.PurchasableItem;
import com.norlato.billing.SkuProduct;

/** A pair that matches a {@link SkuProduct} to its {@link PurchasableItem}. */
public final class PurchasePair {
    private final SkuProduct sku;
    private final PurchasableItem item;

    /**
     * Holds both values as given; neither is checked, so either getter returns null when null was
     * passed.
     */
    public PurchasePair(SkuProduct sku, PurchasableItem item) {
        this.sku = sku;
        this.item = item;
    }

    public SkuProduct getSku() {
        return sku;
    }

    public PurchasableItem getItem() {
        return item;
    }
}

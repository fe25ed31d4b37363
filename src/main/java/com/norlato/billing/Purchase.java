/*
 * Gson fills only orderId and productId. The other three fields are transient and must be filled
 * through their setters after parsing.
 */
package com.norlato.billing;

/**
 * A purchase made through in-app billing, parsed from the INAPP_PURCHASE_DATA JSON the purchase
 * screen returns. The raw JSON (the receipt), its signature and the bought product are set
 * afterwards and are not read from the JSON.
 */
public final class Purchase {

    private String orderId;
    private String productId;

    /**
     * transient keeps these fields out of Gson in both directions. A parsed Purchase holds null
     * here until the setters run, and serializing one never includes them.
     */
    private transient String receipt;
    private transient String signature;
    private transient SkuProduct product;

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public SkuProduct getProduct() {
        return product;
    }

    public void setProduct(SkuProduct product) {
        this.product = product;
    }
}

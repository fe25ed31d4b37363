/*
 * Holds one product's details as Gson parses them from a getSkuDetails JSON entry, with field
 * names or SerializedName keys matching the JSON keys; the getters default the type and convert
 * the price to a number.
 */
package com.norlato.billing;

import com.google.gson.annotations.SerializedName;

public final class SkuProduct {

    public enum Type {
        /**
         * The serialized names match what toString returns, so a parsed type is sent back to the
         * service unchanged; UNKNOWN has no serialized name and prints as an empty string.
         */
        @SerializedName("inapp") PRODUCT, @SerializedName("subs") SUBSCRIPTION, UNKNOWN;

        @Override
        public String toString() {
            String result;
            switch (this) {
                case PRODUCT:
                    result = "inapp";
                    break;
                case SUBSCRIPTION:
                    result = "subs";
                    break;
                default:
                    result = "";
                    break;
            }
            return result;
        }
        
    }

    private String productId;
    private Type type;
    @SerializedName("price_amount_micros")
    private String price;
    @SerializedName("price_currency_code")
    private String currency;
    @SerializedName("price")
    private String visiblePrice;
    private String title;
    private String description;

    public String getProductId() {
        return productId;
    }

    public Type getType() {
        // Gson leaves type null when the key is missing or unrecognized, so callers get UNKNOWN
        // instead of null.
        return type != null ? type : Type.UNKNOWN;
    }

    /**
     * Parses price_amount_micros, so "1990000" gives 1990000; a missing or non-numeric value
     * throws NumberFormatException.
     */
    public long getPrice() {
        return Long.parseLong(price);
    }

    public String getVisiblePrice() {
        return visiblePrice;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCurrency() {
        return currency;
    }
}

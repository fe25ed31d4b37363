/*
 * Collects the outcome of a store purchase through setters so it can be sent on as an ApiEntity,
 * with ENTRY_TYPE naming the entry. Only the product id can be read back here; the receipt, price,
 * currency, signature and transaction id can only be set.
 */
package com.norlato.api.domain.purchase;

import com.norlato.api.domain.ApiEntity;
import com.google.gson.annotations.SerializedName;

/**
 * Purchase results
 */
public final class PurchaseResult
		extends ApiEntity {
	/*****************************************
	 * Constants
	 *****************************************/

	public static final String ENTRY_TYPE = "PurchaseResult";

	/*****************************************
	 * Fields
	 *****************************************/

	@SerializedName("product_id")
	private String productId;

	@SerializedName("receipt")
	private String receipt;

	private String price;

	private String currency;

	private String signature;

	/* Accessors */

	public String getProductId() {
		return productId;
	}

	public void setProductId(final String productId) {
		this.productId = productId;
	}

	public void setReceipt(final String receipt) {
		this.receipt = receipt;
	}

	public void setPrice(final String price) {
		this.price = price;
	}

	public void setCurrency(final String currency) {
		this.currency = currency;
	}

	public void setTransactionId(final String transactionId) {
		this.transactionId = transactionId;
	}

	public void setSignature(final String signature) {
		this.signature = signature;
	}

	/**
	 * Carries no SerializedName, so its JSON key follows the Gson naming policy in use rather than
	 * a fixed snake_case name.
	 */
	private String transactionId;
}

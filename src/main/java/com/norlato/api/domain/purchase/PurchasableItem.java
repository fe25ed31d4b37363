/*
 * Describes an offer the user can buy, filled from JSON by Gson. Only the product id, name, type
 * and paid flag have getters; the display, button and date fields are kept internal. The nested
 * enum maps the type strings in the payload onto constants.
 */
package com.norlato.api.domain.purchase;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * Purchasable item. Represents Pass or Program currently
 */
public final class PurchasableItem {
	/*****************************************
	 * Fields
	 *****************************************/

	private String id;

	@SerializedName("purchasable_id")
	private String purchasableId;

	@SerializedName("product_id")
	private String productId;

	/**
	 * Gson yields null for a type string that matches no constant, so callers of
	 * getPurchasableType may see null rather than UNKNOWN.
	 */
	@SerializedName("purchasable_type")
	private PurchasableType purchasableType;

	private String name;

	private String description;

	@SerializedName("formatted_description")
	private String formattedDescription;

	private String subtitle;

	@SerializedName("button_text")
	private String buttonText;

	@SerializedName("button_colors")
	private List<String> buttonColors;

	@SerializedName("button_enabled")
	private boolean isButtonEnabled;

	@SerializedName("featured")
	private boolean isFeatured;

	@SerializedName("paid")
	private boolean isPaid;

	@SerializedName("wait")
	private boolean shouldWaitAfterPurchase;

	@SerializedName("auto_renewable")
	private boolean isAutoRenewable;

	@SerializedName("created_at")
	private Date createDate;

	@SerializedName("updated_at")
	private Date updateDate;

	/*****************************************
	 * Getters
	 *****************************************/

	public String getProductId() {
		return productId;
	}

	public String getName() {
		return name;
	}

	public PurchasableType getPurchasableType() {
		return purchasableType;
	}

	public boolean isPaid() {
		return isPaid;
	}

	/*****************************************
	 * Nested types
	 *****************************************/

	public enum PurchasableType {
		@SerializedName("Program")
		PROGRAM,

		@SerializedName("Pass")
		PASS,

		/**
		 * UNKNOWN has no SerializedName, so Gson maps it only from the literal constant name.
		 */
		UNKNOWN;
	}
}

package com.norlato.api.domain.session;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Move
 */
public final class Move {
	/*****************************************
	 * Constants
	 *****************************************/

	/** A default value for the ID parameter that indicates an unknown/unset move */
	private static final String DEFAULT_UNKNOWN_ID = "-1";

	/*****************************************
	 * Fields
	 *****************************************/

	/** Move id */
	private String id;

	/** Move is sided or not */
	private boolean sided;

	/** Move name */
	private String name;

	/** Preview URL */
	@SerializedName("preview_url")
	private String previewUrl;

	/** Icon URL */
	@SerializedName("icon_url")
	private String iconUrl;

	/** Category name */
	private String category;

	/** List of coaching bullets */
	private List<String> bullets;

	/** List of videos for this Move */
	private List<Video> videos;

	/** List of audios */
	private List<Object> audios;

	/*****************************************
	 * Getters
	 *****************************************/

	/**
	 * Name getter
	 *
	 * @return {@link String}
	 */
	public String getName() {
		// Returned as deserialized and may be null. Session analytics substitutes "" for null.
		return this.name;
	}

	/**
	 * Icon url getter
	 *
	 * @return {@link String}
	 */
	public String getIconUrl() {
		return this.iconUrl;
	}

	/**
	 * Get bullets items
	 *
	 * @return {@link List} of {@link String}'s
	 */
	public List<String> getBullets() {
		// Returns the stored list without copying. It is null when "bullets" was absent.
		return bullets;
	}

	/**
	 * Get move category name
	 *
	 * @return {@link String}
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * Get move id
	 *
	 * @return {@link String}
	 */
	public String getId() {
		// May be null when the JSON has no id. No default is applied here.
		return id;
	}

}

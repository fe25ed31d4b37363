/*
 * Holds a video item's side and its intro, instruction and last-rep time markers, read from JSON
 * by Gson on top of the SessionItem base. VideoQuality pairs each quality constant with a string
 * label that getValue returns.
 */
package com.norlato.api.domain.session;

import com.google.gson.annotations.SerializedName;

/**
 * Video item
 */
public final class Video
		extends SessionItem {
	/*****************************************
	 * Constants
	 *****************************************/

	/**
	 * Video file quality
	 */
	public enum VideoQuality {
		VIDEO_480P("480p"),
		VIDEO_720P("720p");

		/**
		 * Set once by the constructor and returned unchanged by getValue.
		 */
		private String value;

		VideoQuality(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/*****************************************
	 * Fields
	 *****************************************/

	private String side;

	@SerializedName("intro_start")
	private double introStartTime;

	@SerializedName("instruction_start")
	private double instructionStartTime;

	@SerializedName("intro_end")
	private double introEndTime;

	@SerializedName("instruction_end")
	private double instructionEndTime;

	@SerializedName("last_rep_end")
	private double lastRepEnd;
}

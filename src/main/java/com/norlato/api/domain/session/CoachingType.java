package com.norlato.api.domain.session;

/**
 * Session coaching type (pt, yoga or audio)
 */
public enum CoachingType {
	@com.google.gson.annotations.SerializedName("pt")
	PT,
	@com.google.gson.annotations.SerializedName("yoga")
	YOGA,
	@com.google.gson.annotations.SerializedName("audio")
	AUDIO;

	public boolean isAudio() {
		// Enum constants are singletons, so this is an identity check.
		return this.equals(AUDIO);
	}
}

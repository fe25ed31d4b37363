/*
 * Describes one audio clip in a session timeline, with start, end and insertion times, a track
 * number and a subtitle map. The nested deserializer, installed on a GsonBuilder by
 * registerAdapter, multiplies each JSON time by 1,000,000 and truncates it to a long before
 * building the instance.
 */
package com.norlato.api.domain.session;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Audio timing
 */
public final class AudioTiming
		extends AbstractTiming {
	/*****************************************
	 * Fields
	 *****************************************/

	private final String audioId;

	private final long insertionTime;

	private final int track;

	private final Map<String, String> subtitles;

	/*****************************************
	 * Constructor
	 *****************************************/

	public AudioTiming(final String audioId,
	                   final long startTime,
	                   final long endTime,
	                   final long insertionTime,
	                   final int track,
	                   final Map<String, String> subtitles) {
		super(startTime, endTime);
		this.audioId = audioId;
		this.insertionTime = insertionTime;
		this.track = track;
		this.subtitles = subtitles;
	}

	/*****************************************
	 * Object overrides
	 *****************************************/

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Start and end come from the superclass getters, while the insertion time is printed in
		// its stored units; subtitles and the audio id are left out.
		return String.format("AudioTiming[startTime = %d, endTime = %d, insertPosition = %d, track = %d]",
				this.getStartSeconds(), this.getEndSeconds(), this.insertionTime, this.track);
	}

	/*****************************************
	 * Serialization
	 *****************************************/

	/**
	 * Deserializer
	 */
	private static class AudioTimingDeserializer
			implements JsonDeserializer<AudioTiming> {
		/** {@inheritDoc} */
		@Override
		public AudioTiming deserialize(final JsonElement json, final Type typeOfT,
		                               final JsonDeserializationContext context)
				throws JsonParseException {
			return this.parse(json, typeOfT, context);
		}

		/**
		 * @param json    JsonElement
		 * @param typeOfT Type
		 * @param context JsonDeserializationContext
		 * @return parsed field
		 */
		public AudioTiming parse(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
			final JsonObject timingObj = json.getAsJsonObject();
			final JsonElement audioIdField = timingObj.get("audio_id");
			// audio_id is optional and a missing key yields null, whereas a missing start_time,
			// end_time, insert or track makes get return null and the chained call throw.
			final String audioId = audioIdField != null ? audioIdField.getAsString() : null;
			// Example: 2.5000009 scales to about 2500000.9 and the cast truncates it to 2500000
			// rather than rounding.
			final long startTime = (long) (1000000 * timingObj.get("start_time").getAsDouble());
			final long endTime = (long) (1000000 * timingObj.get("end_time").getAsDouble());
			final long insertionTime = (long) (1000000 * timingObj.get("insert").getAsDouble());
			final int track = timingObj.get("track").getAsInt();
			Map<String, String> subtitles = null;
			try {
				// Uses a fresh Gson rather than the context to read the subtitles as a string map.
				// A missing key gives null, and malformed content is printed and leaves subtitles
				// null instead of failing the whole timing.
				subtitles = new Gson().fromJson(timingObj.get("subtitles"), new TypeToken<HashMap<String, String>>() {
				}.getType());
			} catch (final JsonSyntaxException e) {
				e.printStackTrace();
			}
			return new AudioTiming(audioId, startTime, endTime, insertionTime, track, subtitles);
		}
	}

	/**
	 * Register JSON adapter
	 *
	 * @param builder GsonBuilder
	 */
	public static void registerAdapter(final GsonBuilder builder) {
		builder.registerTypeAdapter(AudioTiming.class, new AudioTimingDeserializer());
	}
}

/*
 * Stores a video segment's start and end in microseconds and reads them from JSON through a custom
 * Gson deserializer registered on a GsonBuilder.
 */
package com.norlato.api.domain.session;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class VideoTiming extends AbstractTiming {

    public VideoTiming(long startTime, long endTime) {
        super(startTime, endTime);
    }

    @Override
    public String toString() {
        return String.format("VideoTiming[startTime = %d; endTime = %d]", getStartSeconds(), getEndSeconds());
    }

    /**
     * Must be called on the builder before it creates the Gson instance, or VideoTiming values
     * will not be parsed this way.
     */
    public static void registerGsonAdapter(GsonBuilder builder) {
        builder.registerTypeAdapter(VideoTiming.class, new VideoTimingDeserializer());
    }

    private static class VideoTimingDeserializer implements JsonDeserializer<VideoTiming> {

        @Override
        public VideoTiming deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
                throws JsonParseException {

            final JsonArray timingArray = json.getAsJsonArray();
            if (timingArray.size() < 2) {
                throw new JsonParseException("Incorrect timing array");
            }

            // Each element is a number of seconds, scaled to microseconds and truncated, so [1.5,
            // 3.25] gives 1500000 and 3250000, which are later read back as 1 and 3 seconds.
            // Elements past the second are ignored.
            long startTime = (long) (timingArray.get(0).getAsDouble() * (1000 * 1000));
            long endTime = (long) (timingArray.get(1).getAsDouble() * (1000 * 1000));
            return new VideoTiming(startTime, endTime);
        }

    }

}

/*
 * Builds the Gson instances the API layer uses and converts between JSON strings and objects.
 * Reading goes through createGson, which registers the multi-format date parser and the domain
 * type adapters. Writing goes through toJson, which takes a builder from the caller and adds only
 * the date serializer. Each call builds a fresh Gson, so calls share no converter state.
 * Single-object syntax errors become NorlaToApiException, serialization I/O errors become
 * NetworkException, and listFromJson logs and skips bad elements instead of throwing.
 */
package com.norlato.api.a;

import com.norlato.api.domain.ApiError;
import com.norlato.api.domain.Color;
import com.norlato.api.domain.session.AudioTiming;
import com.norlato.api.domain.session.VideoTiming;
import com.norlato.api.domain.session.timeline.AudioTimelineImpl;
import com.norlato.api.domain.session.timeline.VideoTimelineImpl;
import com.norlato.api.domain.update.Update;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkException;
import com.norlato.core.logging.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class JsonHelper {

    private static final String TAG = "JsonHelper";

    /**
     * Syntax errors become NorlaToApiException. Other runtime exceptions from Gson pass through
     * unchanged.
     */
    public static <T> T fromJson(final String json, final Class<T> clazz) throws NorlaToApiException {
        try {
            return createGson().fromJson(json, clazz);
        } catch (final JsonSyntaxException e) {
            throw new NorlaToApiException(e);
        }

    }

    /**
     * Reads a JSON array element by element, so a bad element is dropped with a warning instead of
     * failing the whole list; for example, three elements with one that cannot be mapped give a
     * list of two. A reader-level IOException ends parsing silently and returns the items
     * collected so far.
     */
    public static <T> List<T> listFromJson(final String json, final Class<T> clazz) {
        final Gson gson = createGson();
        final List<T> list = new ArrayList<>();
        final JsonReader reader = new JsonReader(new StringReader(json));
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                try {
                    // Each element is read whole before it is mapped, so an element that fails
                    // to map leaves the reader at the next element.
                    list.add(gson.fromJson(JsonParser.parseReader(reader), clazz));
                } catch (final JsonIOException | JsonSyntaxException e) {
                    // This warning is the only trace of a dropped element, since the list just
                    // comes back shorter.
                    Logger.warn(TAG, "Unable to parse json object", e);
                }
            }
            reader.endArray();
        } catch (final IOException ignore) {
        } finally {
            // Closing in finally releases the reader even when parsing stopped early; a close
            // failure is ignored because the result is already built.
            try {
                reader.close();
            } catch (final IOException ignore) {}
        }
        return list;
    }

    /**
     * The caller's builder, when given, is changed in place, because DateSerializer is registered
     * on it. None of the read-side adapters from createGson are added, so the caller must register
     * any that the object needs for writing.
     */
    public static String toJson(final Object object, final GsonBuilder gsonBuilder) throws NetworkException {
        try {
            final Gson gson = createGsonWithDateAdapter(gsonBuilder);
            return gson.toJson(object);
        } catch (final JsonIOException e) {
            throw new NetworkException("Unable to serialize object to json string", e);
        }
    }

    /**
     * Each call starts a new builder, so adapters added here never reach the builders passed to
     * toJson. Date gets only a deserializer, so a Gson built here reads dates in the multi-format
     * way but writes them with Gson's default date handling.
     */
    public static Gson createGson() {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        gsonBuilder.registerTypeAdapter(ApiError.class, new ApiError.ApiErrorDeserializer());
        gsonBuilder.registerTypeAdapter(Update.class, new Update.UpdateDeserializer());

        // These classes register their own adapters on the builder, and they have to do so before
        // create, because a Gson that is already built takes no new adapters.
        Color.registerGsonAdapters(gsonBuilder);
        AudioTiming.registerAdapter(gsonBuilder);
        VideoTiming.registerGsonAdapter(gsonBuilder);
        VideoTimelineImpl.registerAdapter(gsonBuilder);
        AudioTimelineImpl.registerAdapter(gsonBuilder);

        return gsonBuilder.create();
    }

    private static Gson createGsonWithDateAdapter(final GsonBuilder gsonBuilder) {
        final GsonBuilder builder = gsonBuilder == null ? new GsonBuilder() : gsonBuilder;
        builder.registerTypeAdapter(Date.class, new DateSerializer());
        return builder.create();
    }

}

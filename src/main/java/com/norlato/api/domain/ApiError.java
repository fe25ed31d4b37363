/*
 * Turns the JSON body of a failed API call into a flat ApiError. ApiErrorDeserializer walks each
 * known key and normalizes it. "errors" may be an array, an object or a single string, and always
 * ends up in the errors list. fields, details and data become string maps, and notices are handed
 * to the deserialization context. SessionsApi reads getDetails to tell 404 causes apart.
 */
package com.norlato.api.domain;

import com.norlato.api.domain.notice.Notice;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Body of an api error response, for example
 * {@code {"message": "...", "errors": {"email": ["is taken"]}, "details": {"code": "limit_reached"}}}.
 * Parsed with {@link ApiErrorDeserializer}; every map and list getter returns an empty value when
 * the key is missing, never null.
 */
public final class ApiError {

    private String message;
    /** Every error message: the "errors" array, or the values of an "errors" object. */
    private List<String> errors = new ArrayList<>();
    /** "errors" given as an object: field name to message. */
    private Map<String, String> fieldErrors = new LinkedHashMap<>();
    /**
     * These three are replaced in deserialize by the map toStringMap builds, so the initial value
     * matters only for an ApiError made without the deserializer.
     */
    private Map<String, String> fields = new LinkedHashMap<>();
    private Map<String, String> details = new LinkedHashMap<>();
    private Map<String, String> data = new LinkedHashMap<>();
    private List<Notice> notices = new ArrayList<>();

    public String getMessage() {
        return message;
    }

    public List<String> getErrors() {
        return errors;
    }

    public Map<String, String> getFieldErrors() {
        return fieldErrors;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public Map<String, String> getDetails() {
        return details;
    }

    public Map<String, String> getData() {
        return data;
    }

    public List<Notice> getNotices() {
        return notices;
    }

    /**
     * Reads the keys message, errors, fields, details, data and notices. Values of the maps are
     * read as strings; an array value is joined with ", ". Unknown keys are ignored. A body that
     * is not a JSON object gives an ApiError with only empty values.
     */
    public static class ApiErrorDeserializer implements JsonDeserializer<ApiError> {

        @Override
        public ApiError deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Built first so a body that is not an object, such as an array or a string, still
            // returns an instance instead of null.
            ApiError error = new ApiError();
            if (!json.isJsonObject()) {
                return error;
            }
            JsonObject object = json.getAsJsonObject();

            JsonElement message = object.get("message");
            // A message given as an object or array is ignored and stays null; a number or boolean
            // is read as its string form.
            if (message != null && message.isJsonPrimitive()) {
                error.message = message.getAsString();
            }

            JsonElement errors = object.get("errors");
            if (errors != null && errors.isJsonArray()) {
                for (JsonElement item : errors.getAsJsonArray()) {
                    // Each item goes through asString, so a nested array item becomes one joined
                    // string and a JSON null item adds null to the list.
                    error.errors.add(asString(item));
                }
            } else if (errors != null && errors.isJsonObject()) {
                // For {"email": ["is taken", "is invalid"]}, fieldErrors maps email to "is taken,
                // is invalid", and the same text is appended to errors in key order, which
                // LinkedHashMap keeps.
                error.fieldErrors = toStringMap(errors.getAsJsonObject());
                error.errors.addAll(error.fieldErrors.values());
            } else if (errors != null && errors.isJsonPrimitive()) {
                // A single string such as "errors": "bad request" becomes a one-item list;
                // fieldErrors stays empty.
                error.errors.add(errors.getAsString());
            }

            // toStringMap accepts null and non-object elements, so missing or malformed keys give
            // empty maps.
            error.fields = toStringMap(object.get("fields"));
            error.details = toStringMap(object.get("details"));
            error.data = toStringMap(object.get("data"));

            JsonElement notices = object.get("notices");
            if (notices != null && notices.isJsonArray()) {
                for (JsonElement item : notices.getAsJsonArray()) {
                    // The context parses each notice with whatever adapters it has for Notice;
                    // items that come back null are skipped.
                    Notice notice = context.deserialize(item, Notice.class);
                    if (notice != null) {
                        error.notices.add(notice);
                    }
                }
            }
            return error;
        }

        private static Map<String, String> toStringMap(JsonElement element) {
            Map<String, String> map = new LinkedHashMap<>();
            if (element != null && element.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                    map.put(entry.getKey(), asString(entry.getValue()));
                }
            }
            return map;
        }

        /**
         * Returns null for a missing or JSON null value, the text of a primitive, the joined items
         * of an array (recursively), and the raw JSON text of an object.
         */
        private static String asString(JsonElement element) {
            if (element == null || element.isJsonNull()) {
                return null;
            }
            if (element.isJsonPrimitive()) {
                return element.getAsString();
            }
            if (element.isJsonArray()) {
                List<String> parts = new ArrayList<>();
                for (JsonElement item : (JsonArray) element) {
                    parts.add(asString(item));
                }
                // For ["a", 1, ["b", "c"]] the result is "a, 1, b, c".
                return join(parts);
            }
            return element.toString();
        }

        private static String join(List<String> parts) {
            StringBuilder builder = new StringBuilder();
            for (String part : parts) {
                // The separator goes before every part but the first; an empty list gives "" and a
                // null part is written as "null".
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(part);
            }
            return builder.toString();
        }
    }
}

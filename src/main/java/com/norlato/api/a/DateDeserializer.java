/*
 * Turns a JSON date string into a Date by trying a fixed list of SimpleDateFormat patterns in
 * order and returning the first that parses. Every pattern is read with the US locale and a UTC
 * default zone. Three of the patterns are the DateSerializer constants, so strings that
 * DateSerializer writes can be read back. If no pattern matches, a JsonParseException is thrown.
 */
package com.norlato.api.a;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Handles possible formats of api dates
 */
public class DateDeserializer implements JsonDeserializer<Date> {
    /**
     * Order matters because DateFormat.parse may stop before the end of the text: the date-only
     * pattern must stay last, or it would accept full timestamps and drop their time part.
     */
    private static final List<String> DATE_FORMATS = new ArrayList<>(4);
    static {
        DATE_FORMATS.add(DateSerializer.DATE_FORMAT_3);
        DATE_FORMATS.add("yyyy-MM-dd'T'HH:mm:ssZ");
        DATE_FORMATS.add("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        DATE_FORMATS.add("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        DATE_FORMATS.add(DateSerializer.DATE_FORMAT_1);
        DATE_FORMATS.add(DateSerializer.DATE_FORMAT_2);
        DATE_FORMATS.add("yyyy-MM-dd");
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return parseDate(json, typeOfT, context);
    }

    public Date parseDate(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Input that is not a primitive, such as an object or array, fails here before any pattern
        // is tried.
        String dateString = json.getAsJsonPrimitive().getAsString();
        // SimpleDateFormat is not thread-safe, so none is kept in a field and each attempt builds
        // its own.
        for (String dateFormatString : DATE_FORMATS) {
            try {
                DateFormat df = new SimpleDateFormat(dateFormatString, Locale.US);
                // UTC matters for patterns with a quoted 'Z', such as DATE_FORMAT_3, where the
                // trailing Z is only a literal; patterns with the zone letter Z use the offset
                // parsed from the text.
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                return df.parse(dateString);
            } catch (final ParseException ex) {
                // Continue
            }
        }
        // Reached only after every pattern has failed, and the message carries the raw string.
        throw new JsonParseException("Unable to parse date: " + dateString);
    }

}

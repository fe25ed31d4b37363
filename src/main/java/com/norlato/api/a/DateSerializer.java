/*
 * Writes a Date as a JSON string using one SimpleDateFormat pattern, chosen at construction and
 * DATE_FORMAT_1 by default. The three pattern constants are also read by DateDeserializer, which
 * lists them among the formats it accepts, so editing one changes both how dates are written and
 * how they are read.
 */
package com.norlato.api.a;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Serializes the date objects to json according to the api format.
 */
public class DateSerializer implements JsonSerializer<Date> {

    public static final String DATE_FORMAT_1 = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZ";
    public static final String DATE_FORMAT_2 = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
    public static final String DATE_FORMAT_3 = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private final String dateFormat;

    public DateSerializer() {
        this(DATE_FORMAT_1);
    }

    /**
     * A null pattern is rejected up front; otherwise it would only fail when the first date is
     * serialized.
     */
    public DateSerializer(final String dateFormat) {
        if (dateFormat == null) {
            throw new IllegalArgumentException("Argument 'dateFormat' cannot be null");
        }
        this.dateFormat = dateFormat;
    }

    @Override
    public JsonElement serialize(final Date date, final Type typeOfSrc,
                                    final JsonSerializationContext contex) {

        DateFormat df = new SimpleDateFormat(dateFormat, Locale.US);
        // Formats in the device's default zone; with the default pattern, the Z letters add that
        // zone's offset, such as +0100, so the written instant stays exact.
        df.setTimeZone(TimeZone.getDefault());
        String format = df.format(date);
        return new JsonPrimitive(format);
    }

}

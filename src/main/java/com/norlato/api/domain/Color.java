/*
 * Converts api color strings to and from a packed ARGB int, and carries that int through Gson and
 * Android parcels. registerGsonAdapters must be applied to the GsonBuilder before any model with a
 * Color field is parsed, so that a JSON string is read through parse. Without it, Gson's default
 * mapping of the object's fields is used. Reading goes through ColorAdapter.read into parse, and
 * writing goes through format, which emits a form parse accepts.
 */
package com.norlato.api.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * A color value as the api sends it: a string "#RRGGBB", or "#AARRGGBB" with an alpha channel.
 * The value is held as an ARGB int, the form Android views take.
 */
public final class Color implements Parcelable {

    private final int colorInt;

    public Color(int colorInt) {
        this.colorInt = colorInt;
    }

    public int getColorInt() {
        return colorInt;
    }

    /**
     * Reads "#RRGGBB" (opaque) or "#AARRGGBB". Anything else throws JsonSyntaxException.
     */
    static Color parse(String value) {
        // A value without a leading '#' becomes null here, so it fails the same check as a bad
        // length. The value itself must not be null, and the nullSafe adapter never passes null.
        String hex = value.startsWith("#") ? value.substring(1) : null;
        if (hex == null || (hex.length() != 6 && hex.length() != 8)) {
            throw new JsonSyntaxException("Unable to parse color: " + value);
        }
        long argb;
        try {
            // Parsed as a long because eight hex digits can exceed Integer.MAX_VALUE. For example,
            // "FF102030" is 4279246896.
            argb = Long.parseLong(hex, 16);
        } catch (NumberFormatException e) {
            throw new JsonSyntaxException("Unable to parse color: " + value, e);
        }
        if (hex.length() == 6) {
            // Six digits carry no alpha, so full opacity is ORed in: "#102030" becomes 0xFF102030.
            argb |= 0xFF000000L;
        }
        // The narrowing cast keeps the low 32 bits, so alpha lands in the sign bit and opaque
        // colors become negative ints. For example, 0xFF102030 becomes -15720400.
        return new Color((int) argb);
    }

    /**
     * Writes "#RRGGBB" for an opaque color and "#AARRGGBB" otherwise, so parse reads it back.
     */
    String format() {
        // The unsigned shift isolates the alpha byte without sign extension. Alpha 0xFF gives the
        // six-digit form with alpha masked off, so 0xFF102030 gives "#102030", while 0x80102030
        // gives "#80102030".
        if ((colorInt >>> 24) == 0xFF) {
            return String.format("#%06X", colorInt & 0xFFFFFF);
        }
        return String.format("#%08X", colorInt);
    }

    public static void registerGsonAdapters(GsonBuilder builder) {
        // nullSafe reads JSON null as a null Color and writes a null Color as JSON null, so read
        // and write only ever see non-null values.
        builder.registerTypeAdapter(Color.class, new ColorAdapter().nullSafe());
    }

    private static class ColorAdapter extends TypeAdapter<Color> {

        @Override
        public void write(JsonWriter out, Color color) throws IOException {
            out.value(color.format());
        }

        @Override
        public Color read(JsonReader in) throws IOException {
            // Only a JSON string is accepted. A number or an object fails here and is not coerced.
            if (in.peek() != JsonToken.STRING) {
                throw new JsonSyntaxException("Expected a color string but was " + in.peek());
            }
            return parse(in.nextString());
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equal ints mean equal colors, so "#102030" and "#FF102030" parse to equal objects.
        return o instanceof Color && ((Color) o).colorInt == colorInt;
    }

    @Override
    public int hashCode() {
        // The int itself is the hash, which keeps hashCode consistent with equals.
        return colorInt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel carries only the int, and CREATOR reads it back with a single readInt.
        dest.writeInt(colorInt);
    }

    public static final Parcelable.Creator<Color> CREATOR = new Parcelable.Creator<Color>() {
        @Override
        public Color createFromParcel(Parcel source) {
            return new Color(source.readInt());
        }

        @Override
        public Color[] newArray(int size) {
            return new Color[size];
        }
    };
}

/*
 * Turns the string map of a push message into an immutable notification and carries it between
 * components as a Parcelable. fromBundle reads each key through readString and readInt. It falls
 * back to the message id when no notification id is given, and builds Lights only when a color
 * string is present. writeToParcel and the Parcel constructor mirror each other field by field:
 * the category is stored by enum name and the lights are prefixed with a presence flag, so the two
 * must always change together. Category, Group and Lights are small nested value types held by the
 * notification.
 */
package com.norlato.notifications;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A push notification as it arrives in the data bundle of a push message. Every value of the
 * bundle is a string (the push payload is a string map); missing values are null, or 0 for the
 * ids.
 *
 * <p>{@link #getId()} identifies the message itself, {@link #getNotificationId()} the system
 * notification it is shown under. Messages with the same notification id are shown as one
 * grouped notification.</p>
 */
public final class Notification implements Parcelable {

    /** Bundle keys of the push payload. */
    static final String KEY_ID = "id";
    static final String KEY_NOTIFICATION_ID = "notification_id";
    static final String KEY_TITLE = "title";
    static final String KEY_MESSAGE = "message";
    static final String KEY_CATEGORY = "category";
    static final String KEY_GROUP = "group";
    static final String KEY_DEEP_LINK = "deep_link";
    static final String KEY_PATH = "path";
    static final String KEY_URL = "url";
    static final String KEY_LIGHTS_ARGB = "lights_argb";
    static final String KEY_LIGHTS_ON_MS = "lights_on_ms";
    static final String KEY_LIGHTS_OFF_MS = "lights_off_ms";

    private final int id;
    private final int notificationId;
    private final String title;
    private final String message;
    private final Category category;
    private final Group group;
    private final String deepLink;
    private final String path;
    private final String url;
    private final Lights lights;

    public Notification(int id, int notificationId, String title, String message, Category category,
                        Group group, String deepLink, String path, String url, Lights lights) {
        this.id = id;
        this.notificationId = notificationId;
        this.title = title;
        this.message = message;
        this.category = category;
        this.group = group;
        this.deepLink = deepLink;
        this.path = path;
        this.url = url;
        this.lights = lights;
    }

    /**
     * Reads a notification from the data bundle of a push message. Without a notification id the
     * message id is used. An unknown category reads as null; lights are read only when the color
     * is given.
     */
    public static Notification fromBundle(Bundle data) {
        // A missing id reads as 0. A present value that is not a decimal integer makes
        // Integer.parseInt throw NumberFormatException out of fromBundle.
        final int id = readInt(data, KEY_ID, 0);
        // The message id is the default, so a bundle with id "7" and no notification_id gets
        // notification id 7.
        final int notificationId = readInt(data, KEY_NOTIFICATION_ID, id);
        final String groupKey = readString(data, KEY_GROUP);
        final String argb = readString(data, KEY_LIGHTS_ARGB);
        Lights lights = null;
        if (argb != null) {
            // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws
            // IllegalArgumentException on anything else, which aborts the whole read. Missing on
            // and off times default to 0 ms.
            lights = new Lights(android.graphics.Color.parseColor(argb),
                    readInt(data, KEY_LIGHTS_ON_MS, 0), readInt(data, KEY_LIGHTS_OFF_MS, 0));
        }
        // Category.fromKey yields null for an absent or unrecognised key, so an unknown category
        // never fails the read.
        return new Notification(id, notificationId,
                readString(data, KEY_TITLE),
                readString(data, KEY_MESSAGE),
                Category.fromKey(readString(data, KEY_CATEGORY)),
                groupKey != null ? new Group(groupKey) : null,
                readString(data, KEY_DEEP_LINK),
                readString(data, KEY_PATH),
                readString(data, KEY_URL),
                lights);
    }

    private static String readString(Bundle data, String key) {
        // Bundle.get accepts any stored type, and String.valueOf renders non-string values as
        // text, so an Integer 5 stored under a key reads as "5".
        final Object value = data.get(key);
        return value != null ? String.valueOf(value) : null;
    }

    private static int readInt(Bundle data, String key, int defaultValue) {
        final String value = readString(data, key);
        // Surrounding whitespace is trimmed first, so " 42 " reads as 42. An empty string, a
        // fraction or a value beyond the int range throws NumberFormatException.
        return value != null ? Integer.parseInt(value.trim()) : defaultValue;
    }

    public int getId() {
        return id;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public Category getCategory() {
        return category;
    }

    public Group getGroup() {
        return group;
    }

    /** The link opened when the system notification is tapped. */
    public String getDeepLink() {
        return deepLink;
    }

    /** The app path opened from the in-app alert. */
    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    public Lights getLights() {
        return lights;
    }

    //region Parcelable
    private Notification(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; a change on one side
        // must be mirrored on the other.
        id = in.readInt();
        notificationId = in.readInt();
        title = in.readString();
        message = in.readString();
        final String categoryName = in.readString();
        // The category travels by enum constant name, not by its system key, so Category.valueOf
        // restores it. A name with no matching constant throws IllegalArgumentException.
        category = categoryName != null ? Category.valueOf(categoryName) : null;
        final String groupKey = in.readString();
        group = groupKey != null ? new Group(groupKey) : null;
        deepLink = in.readString();
        path = in.readString();
        url = in.readString();
        // A flag of 1 is followed by argb, on and off times; Java evaluates the three constructor
        // arguments left to right, which matches the write order. A flag of 0 stands alone.
        lights = in.readInt() != 0 ? new Lights(in.readInt(), in.readInt(), in.readInt()) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(notificationId);
        dest.writeString(title);
        dest.writeString(message);
        // name() is written rather than getKey() so that it pairs with Category.valueOf on the
        // reading side.
        dest.writeString(category != null ? category.name() : null);
        dest.writeString(group != null ? group.getKey() : null);
        dest.writeString(deepLink);
        dest.writeString(path);
        dest.writeString(url);
        // The presence flag lets the reader tell a null Lights from a real one without consuming
        // three ints that were never written.
        if (lights != null) {
            dest.writeInt(1);
            dest.writeInt(lights.getArgb());
            dest.writeInt(lights.getOnMs());
            dest.writeInt(lights.getOffMs());
        } else {
            dest.writeInt(0);
        }
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    /**
     * The Parcelable contract requires this public static CREATOR field; Android looks it up to
     * rebuild notifications from a Parcel.
     */
    public static final Creator<Notification> CREATOR = new Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel in) {
            return new Notification(in);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };
    //endregion

    /**
     * The kind of message; it selects the summary title of a grouped notification. The key is the
     * system notification category of the same name.
     */
    public enum Category {
        SOCIAL(android.app.Notification.CATEGORY_SOCIAL),
        PROMO(android.app.Notification.CATEGORY_PROMO),
        REMINDER(android.app.Notification.CATEGORY_REMINDER),
        RECOMMENDATION(android.app.Notification.CATEGORY_RECOMMENDATION);

        private final String key;

        Category(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /** Returns null for a null or unknown key. */
        public static Category fromKey(String key) {
            for (Category category : values()) {
                // The receiver is the non-null constant key, so a null argument fails every
                // comparison and the method returns null instead of throwing.
                if (category.key.equals(key)) {
                    return category;
                }
            }
            return null;
        }
    }

    /**
     * The group key under which the system groups the notifications.
     */
    public static final class Group {
        private final String key;

        public Group(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * The notification light: its color and the on and off times of its blinking.
     */
    public static final class Lights {
        /**
         * Packed color as returned by Color.parseColor, with alpha in the top byte.
         */
        private final int argb;
        private final int onMs;
        private final int offMs;

        public Lights(int argb, int onMs, int offMs) {
            this.argb = argb;
            this.onMs = onMs;
            this.offMs = offMs;
        }

        public int getArgb() {
            return argb;
        }

        public int getOnMs() {
            return onMs;
        }

        public int getOffMs() {
            return offMs;
        }
    }
}

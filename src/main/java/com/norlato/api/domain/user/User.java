/*
 * Models the account user as read from and written to JSON, with snake_case keys given by
 * annotations and key constants. Property pairs each editable setting with its key and a format
 * method that turns a value into its string form; birth date, gender and unit system override the
 * default. Height and weight are raw Floats in SERVER_UNIT_SYSTEM, which Height.fromUser and
 * Weight.fromUser wrap. The OrDefault getters and isDefaultImageUrl supply fallbacks for absent
 * fields.
 */
package com.norlato.api.domain.user;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The {@link User} class represents the user for the Norlato API.
 * 
 */
public final class User {
    /**
     * Minimum login and password lengths; this class never applies them itself.
     */
    public static final int MIN_LOGIN_LENGTH = 5;
    public static final int MIN_NORLATO_PASSWORD_LENGTH = 3;
    public static final int MIN_FITBIT_PASSWORD_LENGTH = 1;

    /**
     * Some field annotations use these constants too (name, email, birth_date, device_token), so
     * renaming one of those changes both the JSON name and the Property key.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_BIRTH_DATE = "birth_date";
    private static final String KEY_SHOW_SESSIONS = "show_completed_sessions";
    private static final String KEY_SHOW_WEIGHT = "show_weight";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_WEIGHT = "weight";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_PROFILE_PIC_URL = "profile_pic_url";
    private static final String KEY_UNIT_SYSTEM = "unit_system";
    private static final String KEY_DEVICE_TOKEN = "device_token";
    private static final String KEY_SEND_FRIEND_EMAIL = "send_friend_email";
    private static final String KEY_SEND_BONUS_EMAIL = "send_bonus_email";
    private static final String KEY_SEND_REMINDER_EMAIL = "send_reminder_email";
    private static final String KEY_SEND_MARKETING_EMAIL = "send_marketing_email";
    private static final String KEY_SEND_ACTIVITY_EMAIL = "send_activity_email";
    private static final String KEY_SEND_REMINDER_PUSH = "send_reminder_push";
    private static final String KEY_SEND_ACTIVITY_PUSH = "send_activity_push";

    /**
     * Date-only pattern used both to parse and to produce birthDateString.
     */
    private static final SimpleDateFormat BIRTH_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Each constant carries its wire key, and format gives the string form of a new value for that
     * key.
     */
    public enum Property {
        NAME(KEY_NAME),
        EMAIL(KEY_EMAIL),
        BIRTH_DATE(KEY_BIRTH_DATE) {
            @Override
            public <T> String format(T value) {
                // Writes a full timestamp, unlike the date-only birthDateString. The Z is a
                // literal letter, so the time is in the formatter's default time zone, not
                // converted to UTC.
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).format(value);
            }
        },
        SHOW_WEIGHT(KEY_SHOW_WEIGHT),
        SHOW_SESSIONS(KEY_SHOW_SESSIONS),
        HEIGHT(KEY_HEIGHT),
        WEIGHT(KEY_WEIGHT),
        GENDER(KEY_GENDER) {
            // Lower-cases Gender.toString output, so MALE gives "male" and DECLINE_TO_STATE gives
            // "na".
            @Override
            public <T> String format(T value) { return String.valueOf(value).toLowerCase(Locale.US); }
        },
        PROFILE_PIC_URL(KEY_PROFILE_PIC_URL),
        UNIT_SYSTEM(KEY_UNIT_SYSTEM) {
            @Override
            public <T> String format(T value) {
                // UnitSystem keeps the default enum toString, so US gives "us" and METRIC gives
                // "metric", the same names its annotations use.
                return String.valueOf(value).toLowerCase(Locale.US);
            }
        },
        SEND_BONUS_EMAIL(KEY_SEND_BONUS_EMAIL),
        SEND_FRIEND_EMAIL(KEY_SEND_FRIEND_EMAIL),
        SEND_REMINDER_EMAIL(KEY_SEND_REMINDER_EMAIL),
        SEND_MARKETING_EMAIL(KEY_SEND_MARKETING_EMAIL),
        SEND_ACTIVITY_EMAIL(KEY_SEND_ACTIVITY_EMAIL),
        SEND_REMINDER_PUSH(KEY_SEND_REMINDER_PUSH),
        SEND_ACTIVITY_PUSH(KEY_SEND_ACTIVITY_PUSH),
        DEVICE_TOKEN(KEY_DEVICE_TOKEN);

        private final String key;

        private Property(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public <T> String format(T value) {
            // A null value stays null; anything else goes through String.valueOf, so a Float 70.0
            // gives "70.0" and a Boolean true gives "true".
            return value == null ? null : String.valueOf(value);
        }
    }

    // -----------------------------------------------
    // Fields
    // -----------------------------------------------

    private String id;

    @SerializedName(KEY_NAME)
    private String name;

    @SerializedName(KEY_EMAIL)
    private String email;

    @SerializedName("distinct_id")
    private String distinctId;

    /**
     * Raw height in SERVER_UNIT_SYSTEM units, as Height.fromUser reads it; null when unknown.
     */
    private Float height;

    /**
     * Raw weight in SERVER_UNIT_SYSTEM units, as Weight.fromUser reads it; null when unknown.
     */
    private Float weight;

    private Gender gender;

    @SerializedName("profile_pic_url")
    private String imageUrl;

    /**
     * A Boolean rather than a boolean, so an absent value stays null; isDefaultImageUrl treats
     * null as false.
     */
    @SerializedName("has_default_image_url")
    private Boolean hasDefaultImageUrl;

    /**
     * May be null; getUnitSystemOrDefault then gives US.
     */
    @SerializedName("unit_system")
    private UnitSystem unitSystem;

    @SerializedName("has_password")
    private Boolean hasPassword;

    /**
     * Kept as raw yyyy-MM-dd text; getBirthDate parses it again on every call.
     */
    @SerializedName(KEY_BIRTH_DATE)
    private String birthDateString;

    @SerializedName("show_completed_sessions")
    private Boolean showCompletedSessions;

    @SerializedName("show_weight")
    private Boolean showWeight;

    @SerializedName("health_status")
    private ProgressLabel healthStatus;

    /**
     * These notification flags are nullable, so an absent value reaches callers as null rather
     * than false.
     */
    @SerializedName("send_bonus_email")
    private Boolean canSendBonusEmail;

    @SerializedName("send_friend_email")
    private Boolean canSendFriendEmail;

    @SerializedName("send_reminder_email")
    private Boolean canSendReminderEmail;

    @SerializedName("send_marketing_email")
    private Boolean canSendMarketingEmail;

    @SerializedName("send_activity_email")
    private Boolean canSendActivityEmail;

    @SerializedName("send_reminder_push")
    private Boolean canSendReminderPush;

    @SerializedName("send_activity_push")
    private Boolean canSendActivityPush;

    /**
     * Primitive session stats stay 0 when never set.
     */
    @SerializedName("completed_sessions_duration")
    private double completedSessionsDuration;

    @SerializedName("completed_sessions_count")
    private int completedSessionsCount;

    @SerializedName("completed_sessions_calories_burned")
    private int completedSessionsCaloriesBurned;

    @SerializedName("recent_sessions_duration")
    private double recentSessionsDuration;

    @SerializedName("recent_sessions_count")
    private int recentSessionsCount;

    @SerializedName("recent_sessions_calories_burned")
    private int recentSessionsCaloriesBurned;

    @SerializedName(KEY_DEVICE_TOKEN)
    private String deviceToken;

    // -----------------------------------------------
    // Getters and Setters
    // -----------------------------------------------

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getImageUrl() { return imageUrl; }

    public String getDistinctId() {
        return distinctId;
    }

    public Float getHeight() {
        return height;
    }

    /**
     * Takes a primitive, so this setter cannot clear the height back to null, while setWeight
     * accepts null.
     */
    public void setHeight(float height) {
        this.height = height;
    }

    public Float getWeight() {
        return weight;
    }

    public void setWeight(Float weight) {
        this.weight = weight;
    }

    public Gender getGender() {
        return gender;
    }

    public Gender getGenderOrDefault() {
        // Null gives DECLINE_TO_STATE; the switch returns MALE and FEMALE unchanged and maps any
        // other constant to DECLINE_TO_STATE.
        if (gender == null) {
            return Gender.DECLINE_TO_STATE;
        }

        switch (gender) {
            case MALE:
                return Gender.MALE;
            case FEMALE:
                return Gender.FEMALE;
            default:
                return Gender.DECLINE_TO_STATE;
        }
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public UnitSystem getUnitSystemOrDefault() {
        // US is also SERVER_UNIT_SYSTEM, so a user with no preference sees raw server values and
        // convertTo returns the same object.
        return unitSystem != null ? unitSystem : UnitSystem.US;
    }

    public void setUnitSystem(UnitSystem unitSystem) {
        this.unitSystem = unitSystem;
    }

    public Boolean getHasPassword() {
        return hasPassword;
    }

    public Date getBirthDate() {
        Date ret = null;
        // Null, empty or blank text gives null without parsing. Unparsable text also gives null,
        // because the ParseException is caught and ignored. Text after a valid leading date is
        // ignored, and the result is midnight in the default time zone.
        if (birthDateString != null && birthDateString.trim().length() > 0) {
            try {
                ret = BIRTH_DATE_FORMAT.parse(birthDateString);
            } catch (ParseException e) {
            }
        }
        return ret;
    }

    public void setBirthDate(Date birthDate) {
        // Keeps only the calendar day, so any time of day in birthDate is lost.
        birthDateString = BIRTH_DATE_FORMAT.format(birthDate);
    }

    public ProgressLabel getHealthStatus() {
        return healthStatus;
    }

    public boolean isDefaultImageUrl() {
        // An absent flag counts as false.
        return hasDefaultImageUrl != null ? hasDefaultImageUrl : false;
    }

    public Boolean getCanSendBonusEmail() {
        return canSendBonusEmail;
    }

    public void setCanSendBonusEmail(Boolean canSendBonusEmail) {
        this.canSendBonusEmail = canSendBonusEmail;
    }

    public Boolean getCanSendReminderEmail() {
        return canSendReminderEmail;
    }

    public void setCanSendReminderEmail(Boolean canSendReminderEmail) {
        this.canSendReminderEmail = canSendReminderEmail;
    }

    public Boolean getCanSendMarketingEmail() {
        return canSendMarketingEmail;
    }

    public void setCanSendMarketingEmail(Boolean canSendMarketingEmail) {
        this.canSendMarketingEmail = canSendMarketingEmail;
    }

    public Boolean getCanSendActivityEmail() {
        return canSendActivityEmail;
    }

    public void setCanSendActivityEmail(Boolean canSendActivityEmail) {
        this.canSendActivityEmail = canSendActivityEmail;
    }

    public Boolean getCanSendReminderPush() {
        return canSendReminderPush;
    }

    public void setCanSendReminderPush(Boolean canSendReminderPush) {
        this.canSendReminderPush = canSendReminderPush;
    }

    public Boolean getCanSendActivityPush() {
        return canSendActivityPush;
    }

    public void setCanSendActivityPush(Boolean canSendActivityPush) {
        this.canSendActivityPush = canSendActivityPush;
    }

    public double getCompletedSessionsDuration() {
        return completedSessionsDuration;
    }

    public int getCompletedSessionsCount() {
        return completedSessionsCount;
    }

    public int getCompletedSessionsCaloriesBurned() {
        return completedSessionsCaloriesBurned;
    }

    // -----------------------------------------------
    // Functions
    // -----------------------------------------------

    public boolean hasNoCompletedSessions() {
        // The count stays 0 when absent, so a user whose data lacks it reports no completed
        // sessions.
        return getCompletedSessionsCount() == 0;
    }
}

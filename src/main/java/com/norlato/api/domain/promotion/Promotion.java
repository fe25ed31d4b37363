/*
 * Holds a promotion card as Gson reads it from JSON. It has identity and schedule fields,
 * background colours and images, title, details, button and learn-more texts, and a counter of
 * completed against target sessions. Getters expose the display fields, and two of them supply
 * defaults for absent values. Equality and hashing are value-based over every field, including
 * fields without getters.
 */
package com.norlato.api.domain.promotion;

import com.norlato.api.domain.Color;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public final class Promotion {

    /**
     * Identity and schedule fields have no getters here; they take part only in equals and
     * hashCode.
     */
    private String id;
    private String name;
    private boolean active;
    @SerializedName("template_id")
    private String templateId;

    /**
     * Parsed by Gson's Date handling; a missing key leaves it null.
     */
    @SerializedName("starts_at")
    private Date startDate;
    @SerializedName("ends_at")
    private Date endDate;

    /**
     * Colour fields stay null when the JSON omits them, so callers of the plain getters must
     * handle null.
     */
    @SerializedName("background_color")
    private Color backgroundColor;
    @SerializedName("background_image_url")
    private String backgroundImageUrl;
    @SerializedName("secondary_background_image_url")
    private String secondaryBackgroundImageUrl;

    @SerializedName("title_text")
    private String title;

    /**
     * Read only through getCounterTextColorOrDefault, which supplies a fallback for null.
     */
    @SerializedName("counter_color")
    private Color counterTextColor;
    @SerializedName("counter_background_color")
    private Color counterBackgroundColor;
    @SerializedName("counter_border_color")
    private Color counterBorderColor;
    @SerializedName("counter_text_shadow")
    private boolean counterDropShadow;
    /**
     * Boxed so that an absent value key stays null rather than 0. The getter maps null to 0, but
     * equals still tells null and 0 apart, so two promotions that both report 0 completed sessions
     * can be unequal.
     */
    @SerializedName("value")
    private Integer completedSessionsCount;
    /**
     * Primitive, so an absent target key leaves 0; it has no getter and only affects equals and
     * hashCode.
     */
    @SerializedName("target")
    private int sessionsCount;

    @SerializedName("description_text")
    private String details;

    @SerializedName("button_text")
    private String buttonText;

    @SerializedName("learn_more_text")
    private String learnMoreText;
    @SerializedName("learn_more_url")
    private String learnMoreDestination;

    //region getters
    public String getTemplateId() {
        return templateId;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public String getSecondaryBackgroundImageUrl() {
        return secondaryBackgroundImageUrl;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the colour's int form from Color.getColorInt, or the caller's fallback when
     * counter_color was absent, so callers never see null here.
     */
    public int getCounterTextColorOrDefault(int defaultColor) {
        return counterTextColor != null ? counterTextColor.getColorInt() : defaultColor;
    }

    public Color getCounterBackgroundColor() {
        return counterBackgroundColor;
    }

    public Color getCounterBorderColor() {
        return counterBorderColor;
    }

    public String getDetails() {
        return details;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getLearnMoreText() {
        return learnMoreText;
    }

    public String getLearnMoreDestination() {
        return learnMoreDestination;
    }

    /**
     * Checks for null first because unboxing a null Integer throws NullPointerException; an absent
     * value thus reads as 0.
     */
    public int getCompletedSessionsCount() {
        return completedSessionsCount == null ? 0 : completedSessionsCount;
    }

    public boolean isCounterDropShadow() {
        return counterDropShadow;
    }
    //endregion

    @Override
    public boolean equals(Object o) {
        // Identity shortcut: an object always equals itself, so the field checks are skipped.
        if (this == o)
            return true;

        // Requires the exact same class. As Promotion is final, this accepts any other Promotion
        // and rejects null and every other type.
        if (o == null || getClass() != o.getClass())
            return false;

        Promotion promotion = (Promotion) o;

        // Primitive fields are compared first, since they are cheap and need no null handling.
        if (active != promotion.active)
            return false;
        if (counterDropShadow != promotion.counterDropShadow)
            return false;
        if (sessionsCount != promotion.sessionsCount)
            return false;
        // Each reference field uses the same null-safe pattern: both null counts as equal, exactly
        // one null as unequal, and otherwise the field's own equals decides.
        if (id != null ? !id.equals(promotion.id) : promotion.id != null)
            return false;

        if (name != null ? !name.equals(promotion.name) : promotion.name != null)
            return false;
        if (templateId != null ? !templateId.equals(promotion.templateId) : promotion.templateId != null)
            return false;
        // Date.equals compares the millisecond instants, so the same moment parsed twice is equal.
        if (startDate != null ? !startDate.equals(promotion.startDate) : promotion.startDate != null)
            return false;
        if (endDate != null ? !endDate.equals(promotion.endDate) : promotion.endDate != null)
            return false;
        if (backgroundColor != null ? !backgroundColor.equals(promotion.backgroundColor) : promotion.backgroundColor != null)
            return false;
        if (backgroundImageUrl != null ? !backgroundImageUrl.equals(promotion.backgroundImageUrl) : promotion.backgroundImageUrl != null)
            return false;
        if (secondaryBackgroundImageUrl != null ? !secondaryBackgroundImageUrl.equals(promotion.secondaryBackgroundImageUrl) : promotion.secondaryBackgroundImageUrl != null)
            return false;
        if (title != null ? !title.equals(promotion.title) : promotion.title != null)
            return false;
        if (counterTextColor != null ? !counterTextColor.equals(promotion.counterTextColor) : promotion.counterTextColor != null)
            return false;
        if (counterBackgroundColor != null ? !counterBackgroundColor.equals(promotion.counterBackgroundColor) : promotion.counterBackgroundColor != null)
            return false;
        if (counterBorderColor != null ? !counterBorderColor.equals(promotion.counterBorderColor) : promotion.counterBorderColor != null)
            return false;
        // Compares the boxed value rather than getCompletedSessionsCount, so null and 0 differ
        // here.
        if (completedSessionsCount != null ? !completedSessionsCount.equals(promotion.completedSessionsCount) : promotion.completedSessionsCount != null)
            return false;
        if (details != null ? !details.equals(promotion.details) : promotion.details != null)
            return false;
        if (buttonText != null ? !buttonText.equals(promotion.buttonText) : promotion.buttonText != null)
            return false;
        if (learnMoreText != null ? !learnMoreText.equals(promotion.learnMoreText) : promotion.learnMoreText != null)
            return false;
        return learnMoreDestination != null ? learnMoreDestination.equals(promotion.learnMoreDestination) : promotion.learnMoreDestination == null;
    }

    @Override
    public int hashCode() {
        // Folds every field that equals checks into one int. Each step multiplies the running
        // result by 31 and adds the field's hash, with null counting as 0 and int overflow
        // wrapping silently. With id, name and templateId null and active true, the result goes 0,
        // 0, 1, 31. The field set must match equals so that equal promotions hash alike.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (active ? 1 : 0);
        result = 31 * result + (templateId != null ? templateId.hashCode() : 0);
        result = 31 * result + (startDate != null ? startDate.hashCode() : 0);
        result = 31 * result + (endDate != null ? endDate.hashCode() : 0);
        result = 31 * result + (backgroundColor != null ? backgroundColor.hashCode() : 0);
        result = 31 * result + (backgroundImageUrl != null ? backgroundImageUrl.hashCode() : 0);
        result = 31 * result + (secondaryBackgroundImageUrl != null ? secondaryBackgroundImageUrl.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (counterTextColor != null ? counterTextColor.hashCode() : 0);
        result = 31 * result + (counterBackgroundColor != null ? counterBackgroundColor.hashCode() : 0);
        result = 31 * result + (counterBorderColor != null ? counterBorderColor.hashCode() : 0);
        result = 31 * result + (counterDropShadow ? 1 : 0);
        result = 31 * result + (completedSessionsCount != null ? completedSessionsCount.hashCode() : 0);
        result = 31 * result + sessionsCount;
        result = 31 * result + (details != null ? details.hashCode() : 0);
        result = 31 * result + (buttonText != null ? buttonText.hashCode() : 0);
        result = 31 * result + (learnMoreText != null ? learnMoreText.hashCode() : 0);
        result = 31 * result + (learnMoreDestination != null ? learnMoreDestination.hashCode() : 0);
        return result;
    }
}

/*
 * Builds the profile part of a registration request, turning typed values into the strings the
 * JSON body carries. The birthday becomes a yyyy-MM-dd string in GMT. Weight and height are
 * converted to kilograms and centimetres and written with two decimals. Language and country come
 * from the system locale when the object is built. No field has a SerializedName, so Gson writes
 * them under their Java names; both RegistrationRequest and FitbitRegistrationRequest nest an
 * instance under registration_params.
 */
package com.norlato.api.a;

import com.norlato.api.Weight;
import com.norlato.api.domain.Length;
import com.norlato.api.domain.user.FitbitUnitSystem;
import com.norlato.api.domain.user.Gender;
import com.norlato.core.AppLocale;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * internal class for registration profile object
 */
public class RegistrationParams {
    private String firstName;
    private String lastName;
    private boolean emailSubscribe;
    private String birthday;
    private Gender gender;
    private String weight;
    private String height;
    private String localeLang;
    private String localeCountry;
    private FitbitUnitSystem weightUnit;
    private FitbitUnitSystem heightUnit;
    private boolean legalTermsAccepted;

    public RegistrationParams(final String firstName,
                              final String lastName,
                              final boolean emailSubscribe,
                              final Date birthday,
                              final Gender gender,
                              final Weight weight,
                              final Length height,
                              final FitbitUnitSystem weightUnit,
                              final FitbitUnitSystem heightUnit,
                              final boolean legalTermsAccepted) {

        this.firstName = firstName;
        this.lastName = lastName;
        this.emailSubscribe = emailSubscribe;
        // GMT keeps the calendar day fixed whatever the device zone: a birthday stored as midnight
        // GMT stays on the same day, whereas formatting in a zone west of GMT would give the
        // previous day.
        final TimeZone timeZone = TimeZone.getTimeZone("GMT");
        // Unlike weight and height, birthday has no null check, so it must be supplied.
        this.birthday = formatBirthday(birthday, timeZone);
        this.gender = gender;

        // Weight and height are optional: a null leaves the field null, and a Gson without
        // serializeNulls leaves it out. For example, 150 lbs converts to 68.0388555 kg and is sent
        // as "68.04".
        if (weight != null) {
            // Locale.US makes the decimal separator a dot; a German default locale would otherwise
            // give "68,04".
            this.weight = String.format(
                    Locale.US,
                    "%.2f", //NON-NLS
                    weight.convertTo(Weight.WeightUnits.KG).getValue());
        }

        // Height is handled the same way, so 175.5 cm is sent as "175.50".
        if (height != null) {
            this.height = String.format(
                    Locale.US,
                    "%.2f", //NON-NLS
                    height.convertTo(Length.LengthUnits.CM).getValue());
        }

        // Taken from the system locale rather than from a parameter, so the same inputs give
        // different locale fields on different devices.
        localeLang = AppLocale.getSystemLocale().getLanguage();
        localeCountry = AppLocale.getSystemLocale().getCountry();

        this.weightUnit = weightUnit;
        this.heightUnit = heightUnit;
        this.legalTermsAccepted = legalTermsAccepted;
    }

    /**
     * When timeZone is null, the formatter keeps its default zone; the constructor always passes
     * GMT.
     */
    private static String formatBirthday(final Date birthday, final TimeZone timeZone) {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US); //NON-NLS
        if (timeZone != null) {
            sdf.setTimeZone(timeZone);
        }
        return sdf.format(birthday);
    }

}

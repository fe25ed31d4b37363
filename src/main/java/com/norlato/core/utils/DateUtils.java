/*
 * Static date helpers: creating a UTC date from 1-based fields, millisecond differences, same-day
 * tests, midnight truncation, and age from a 0-based birth month. The time zone depends on the
 * method: createDate works in UTC, isSameDay and getAge use the device's default zone, and
 * truncateTime uses the calendar's own zone.
 */
package com.norlato.core.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date arithmetic helpers.
 */
public final class DateUtils
{
    /**
     * Private constructor to prevent creation of an instance.
     */
    private DateUtils()
    {
    }

    /**
     * Creates a UTC date.
     *
     * @param year the year, e.g. 2012.
     * @param month the month, 1 for January.
     * @param day the day of the month.
     * @param hour the hour of the day, 0-23.
     * @param minute the minute.
     * @param second the second.
     *
     * @return the date.
     */
    public static Date createDate( int year, int month, int day, int hour, int minute, int second )
    {
        Calendar calendar = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
        // clear() wipes the fields that getInstance filled from the current time, milliseconds
        // included. Without it, the result would carry the current millisecond.
        calendar.clear();
        // Calendar months start at 0, hence month - 1. The calendar is lenient, so out-of-range
        // fields roll over: month 13 gives January of the following year.
        calendar.set( year, month - 1, day, hour, minute, second );
        return calendar.getTime();
    }

    /**
     * @return {@code first - second} in milliseconds; negative when {@code first} is earlier.
     */
    public static long getTimeDifference( Date first, Date second )
    {
        // Plain subtraction of epoch milliseconds, so the result doesn't depend on time zones.
        // Example: 1.5 hours gives 5,400,000.
        return first.getTime() - second.getTime();
    }

    /**
     * @return {@code first - second} in milliseconds; negative when {@code first} is earlier.
     */
    public static long difference( Date first, Date second )
    {
        // Delegates unchanged, so both names always give the same result.
        return getTimeDifference( first, second );
    }

    /**
     * @return {@code true} if both dates fall on the same calendar day in the default time zone;
     * {@code false} if either is {@code null}.
     */
    public static boolean isSameDay( Date first, Date second )
    {
        if ( first == null || second == null )
        {
            return false;
        }
        Calendar a = Calendar.getInstance();
        a.setTime( first );
        Calendar b = Calendar.getInstance();
        b.setTime( second );
        // All three fields are needed, because day of year alone would match the same day in
        // different years. Two instants from createDate that share a UTC day can still fall on
        // different local days here.
        return a.get( Calendar.ERA ) == b.get( Calendar.ERA )
               && a.get( Calendar.YEAR ) == b.get( Calendar.YEAR )
               && a.get( Calendar.DAY_OF_YEAR ) == b.get( Calendar.DAY_OF_YEAR );
    }

    /**
     * Clears the time of day of a calendar, leaving midnight of the same day.
     *
     * @param calendar the calendar to change.
     */
    public static void truncateTime( Calendar calendar )
    {
        // HOUR_OF_DAY is used rather than HOUR, so a PM time goes to midnight, not noon. The
        // calendar is changed in place.
        calendar.set( Calendar.HOUR_OF_DAY, 0 );
        calendar.set( Calendar.MINUTE, 0 );
        calendar.set( Calendar.SECOND, 0 );
        calendar.set( Calendar.MILLISECOND, 0 );
    }

    /**
     * Age in whole years today of someone born on the given date.
     *
     * @param year the birth year.
     * @param month the birth month, 0 for January (as {@link Calendar} and date pickers use).
     * @param day the birth day of the month.
     *
     * @return the age in years.
     */
    public static int getAge( int year, int month, int day )
    {
        Calendar today = Calendar.getInstance();
        int age = today.get( Calendar.YEAR ) - year;
        int currentMonth = today.get( Calendar.MONTH );
        // Subtracts one when this year's birthday hasn't come yet. Example: for a birth in month
        // 5, day 10, on month 5, day 9 of a later year the plain year difference is one too high
        // and is lowered. Both months are 0-based, so they compare directly.
        if ( currentMonth < month || ( currentMonth == month && today.get( Calendar.DAY_OF_MONTH ) < day ) )
        {
            age--;
        }
        return age;
    }
}

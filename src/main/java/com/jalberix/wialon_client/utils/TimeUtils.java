/*
 * Turns Unix-second timestamps into localized "time ago" and duration strings, day boundaries and
 * date formats, all in the time zone returned by DateTime.getSimpleTimeZone(). The reference "now"
 * is the Wialon session server time, converted to milliseconds, or the device clock when the
 * session reports none. A shared static Calendar is created lazily by resetCalendar, which also
 * sets its first day of the week from the cached locale. getDayInPast and getDayDate both
 * overwrite that calendar's time on every call. Methods that take seconds multiply by 1000 before
 * comparing against the millisecond constants.
 */
package com.jalberix.wialon_client.utils;

import android.content.Context;
import android.content.res.Resources;

import com.jalberix.wialon_client.R;
import com.wialon.core.Session;
import com.wialon.util.DateTime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Time/Date utils
 */
public class TimeUtils {

    /**
     * Millisecond sizes of each unit; DAY is 86,400,000, which still fits in an int.
     */
    private static final int DAY = 1000 * 60 * 60 * 24;
    private static final int HOUR = 1000 * 60 * 60;
    private static final int MINUTE = 1000 * 60;
    private static final int SECOND = 1000;
    /**
     * One day in milliseconds; isUnitActive treats a gap of this length or longer as inactive.
     */
    private static final int TIME_TO_CONSIDER_INACTIVE = 1000 * 60 * 60 * 24;
    /**
     * Day of month plus abbreviated month name, used by getFormattedEventDate.
     */
    private static final String DEFAULT_EVENTS_DATE_FORMAT_PATTERN = "dd MMM";

    /**
     * Null until resetCalendar runs; getDayInPast and getDayDate reset its time to server now
     * before adding days.
     */
    private static Calendar calendar;

    /**
     * Starts as Monday and is overwritten by setWeekFirstDay each time resetCalendar runs.
     */
    public static int FIRST_WEEK_DAY = Calendar.MONDAY;

    /**
     * Reports only the largest whole unit, truncated, as seconds, minutes, hours or days. Example:
     * timeStamp 1000 and offset 0 give 1,000,000 ms, which is under an hour, so it yields 16
     * minutes. A null context returns an empty string.
     */
    public static String getRudeTimeAgo(Context context, long timeStamp, long timeOffset) {
        timeStamp *= 1000;
        timeOffset *= 1000;

        String unit = null;
        if (context == null) {
            return "";
        }
        Resources resources = context.getResources();
        long timeDiff = timeStamp - timeOffset;
        // A negative difference, where the offset is later than the timestamp, is shown as zero
        // seconds.
        if (timeDiff < 0) {
            timeDiff = 0;
        }
        if (timeDiff < MINUTE) {
            long seconds = timeDiff / SECOND;
            unit = String.format(resources.getString(R.string.seconds_ago), seconds);
        } else if (timeDiff < HOUR) {
            long minutes = timeDiff / MINUTE;
            long seconds = (timeDiff / SECOND) - (minutes * 60L);
            unit = String.format(resources.getString(R.string.minutes_ago), minutes);
        } else if (timeDiff < DAY) {
            long hours = timeDiff / HOUR;
            long minutes = (timeDiff / MINUTE) - (hours * 60);
            unit = String.format(resources.getString(R.string.hours_ago), hours);
        } else {
            long days = (timeDiff / DAY);
            long hours = (timeDiff / HOUR) - (days * 24L);
            unit = String.format(resources.getString(R.string.days_ago), days);
        }
        return unit;
    }

    /**
     * Same branching as getRudeTimeAgo, but adds the next smaller unit and drops anything below
     * it. Example: 3,725 s gives 3,725,000 ms, so hours = 1 and minutes = 62 - 60 = 2, while the 5
     * seconds are lost.
     */
    public static String getDetailedTimeAgo(Context context, long timeStamp, long timeOffset) {
        timeStamp *= 1000;
        timeOffset *= 1000;

        String unit = null;
        if (context == null) {
            return "";
        }
        Resources resources = context.getResources();
        long timeDiff = timeStamp - timeOffset;
        if (timeDiff < 0) {
            timeDiff = 0;
        }
        if (timeDiff < MINUTE) {
            long seconds = timeDiff / SECOND;
            unit = String.format(resources.getString(R.string.seconds_ago), seconds);
        } else if (timeDiff < HOUR) {
            long minutes = timeDiff / MINUTE;
            long seconds = (timeDiff / SECOND) - (minutes * 60L);
            unit = String.format(resources.getString(R.string.minutes_seconds_ago), minutes, seconds);
        } else if (timeDiff < DAY) {
            long hours = timeDiff / HOUR;
            long minutes = (timeDiff / MINUTE) - (hours * 60);
            unit = String.format(resources.getString(R.string.hours_minutes_ago), hours, minutes);
        } else {
            long days = timeDiff / DAY;
            long hours = (timeDiff / HOUR) - (days * 24L);
            unit = String.format(resources.getString(R.string.days_hours_ago), days, hours);
        }
        return unit;
    }

    /**
     * Formats a length in seconds with up to two units, omitting the smaller unit when it is zero.
     * Examples: 90 gives 1 minute 30 seconds, and 7200 gives only 2 hours.
     */
    public static String getFormattedDuration(Context context, long timeStamp) {
        timeStamp *= 1000;

        String unit = null;
        if (timeStamp < MINUTE) {
            unit = String.format(context.getResources().getString(R.string.seconds), timeStamp / SECOND);
        } else if (timeStamp < HOUR) {
            long minutes = timeStamp / MINUTE;
            // Taking the value modulo 60 gives the same remainder as the subtraction used in the
            // other branches.
            long seconds = (timeStamp / SECOND) % 60;
            if (seconds != 0) {
                unit = String.format(context.getResources().getString(R.string.minutes_seconds), minutes, seconds);
            } else {
                unit = String.format(context.getResources().getString(R.string.minutes), minutes);
            }
        } else if (timeStamp < DAY) {
            long hours = timeStamp / HOUR;
            long minutes = (timeStamp / MINUTE) - (hours * 60);
            if (minutes != 0) {
                unit = String.format(context.getResources().getString(R.string.hours_minutes), hours, minutes);
            } else {
                unit = String.format(context.getResources().getString(R.string.hours), hours);
            }
        } else {
            long days = timeStamp / DAY;
            long hours = (timeStamp / HOUR) - (days * 24L);
            if (hours != 0) {
                unit = String.format(context.getResources().getString(R.string.days_hours), days, hours);
            } else {
                unit = String.format(context.getResources().getString(R.string.days), days);
            }
        }
        return unit;
    }

    /**
     * Returns true while the sensor time is less than one day behind the reference time. A sensor
     * time later than the reference gives a negative gap and counts as active. Example: a gap of
     * 90,000 s is 90,000,000 ms, which is not below 86,400,000, so the unit is inactive.
     */
    public static boolean isUnitActive(Context context, long timeStamp, long sensorTimeStamp) {
        timeStamp *= 1000;
        sensorTimeStamp *= 1000;

        long timeDiff = timeStamp - sensorTimeStamp;
        return timeDiff < TIME_TO_CONSIDER_INACTIVE;
    }

    /**
     * The only place the week start is applied, so a change to the cached locale takes effect only
     * after this runs again.
     */
    public static void resetCalendar(){
        calendar = Calendar.getInstance(DateTime.getSimpleTimeZone());
        calendar.setTimeInMillis(getServerTime());
        setWeekFirstDay();
    }

    private static long getServerTime() {
        long mills;
        // A server time above zero is taken to be seconds; zero or a negative value falls back to
        // the device clock in milliseconds.
        if (Session.getInstance().getServerTime() > 0) {
            mills = Session.getInstance().getServerTime() * 1000;
        } else {
            mills = System.currentTimeMillis();
        }
        return mills;
    }

    private static void setWeekFirstDay() {
        int weekFirstDay = Calendar.MONDAY;
        // The "wd" value is trimmed and parsed with Integer.valueOf, so a non-numeric value throws
        // NumberFormatException.
        if (MemoryCache.locale != null && MemoryCache.locale.get("wd") != null) {
            weekFirstDay = Integer.valueOf(String.valueOf(MemoryCache.locale.get("wd")).trim());
        }
        // A parsed value of 1 selects Monday; every other value selects Sunday.
        if (weekFirstDay == 1) {
            FIRST_WEEK_DAY = Calendar.MONDAY;
        } else {
            FIRST_WEEK_DAY = Calendar.SUNDAY;
        }
        calendar.setFirstDayOfWeek(FIRST_WEEK_DAY);
    }

    /**
     * dayDiff is added to server now, so -1 gives yesterday at the current time of day; the result
     * is formatted with the caller's DateFormat.
     */
    public static String getDayInPast(int dayDiff, DateFormat dateFormat) {
        if (calendar == null) {
            resetCalendar();
        }
        // Resetting to server now first keeps the offsets of repeated calls from stacking on the
        // shared calendar.
        calendar.setTimeInMillis(getServerTime());
        calendar.add(Calendar.DATE, dayDiff);
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Same calculation as getDayInPast, returning the Date instead of a string.
     */
    public static Date getDayDate (int dayDifference) {
        if (calendar == null) {
            resetCalendar();
        }
        calendar.setTimeInMillis(getServerTime());
        calendar.add(Calendar.DATE, dayDifference);
        return calendar.getTime();
    }

    /**
     * Returns a whole-day range in seconds for the day offset from today. Example: -1 gives
     * yesterday from 00:00:00 to 23:59:59, and the 999 ms of the end are dropped by the division.
     */
    public static long[] getEventInterval(int dayInPast) {
        Date day = TimeUtils.getDayDate(dayInPast);
        long timeFrom = TimeUtils.getStartOfDay(day).getTime() / 1000;
        long timeTo = TimeUtils.getEndOfDay(day).getTime() / 1000;
        return new long[] {timeFrom, timeTo};
    }


    /**
     * Truncates rather than rounds, working in milliseconds. Example: 12:34:56.789 becomes
     * 12:34:00.000.
     */
    public static long roundMinutes(long dateTime) {
        Calendar calendar = Calendar.getInstance(DateTime.getSimpleTimeZone());
        calendar.setTimeInMillis(dateTime);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Uses its own Calendar, so the shared one is left untouched; the result is 23:59:59.999 of
     * the same day in the configured zone.
     */
    public static Date getEndOfDay(Date date){
        Calendar calendar = Calendar.getInstance(DateTime.getSimpleTimeZone());
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * Uses its own Calendar and returns midnight of the same day in the configured zone.
     */
    public static Date getStartOfDay(Date date){
        Calendar calendar = Calendar.getInstance(DateTime.getSimpleTimeZone());
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Takes seconds and returns seconds.
     */
    public static long getStartOfDaySeconds(long time) {
        Calendar cal = Calendar.getInstance(DateTime.getSimpleTimeZone());
        cal.setTime(new Date(time * 1000L));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis()/1000L;
    }

    /**
     * Takes milliseconds and returns milliseconds.
     */
    public static long getStartOfDayMills(long time) {
        Calendar cal = Calendar.getInstance(DateTime.getSimpleTimeZone());
        cal.setTime(new Date(time));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Takes seconds and returns seconds; the 999 ms are lost in the final division.
     */
    public static long getEndOfDaySeconds(long time) {
        Calendar cal = Calendar.getInstance(DateTime.getSimpleTimeZone());
        cal.setTime(new Date(time * 1000L));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTimeInMillis()/1000L;
    }

    /**
     * Takes milliseconds and returns 23:59:59.999 in milliseconds.
     */
    public static long getEndOfDayMills(long time) {
        Calendar cal = Calendar.getInstance(DateTime.getSimpleTimeZone());
        cal.setTime(new Date(time));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTimeInMillis();
    }

    /**
     * The argument is in seconds; era, year and day of year are compared against server now in the
     * configured zone.
     */
    public static boolean isToday (long day) {
        Calendar sameDay = Calendar.getInstance(DateTime.getSimpleTimeZone());
        sameDay.setTime(new Date(day * 1000));
        Calendar today = Calendar.getInstance(DateTime.getSimpleTimeZone());
        today.setTime(new Date(TimeUtils.getServerTime()));
        return sameDay.get(Calendar.ERA) == today.get(Calendar.ERA) &&
                sameDay.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                sameDay.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Minutes elapsed since midnight of today in server time. Example: at 01:30 it returns 90.
     * getDayDate(0) also moves the shared calendar.
     */
    public static long getTodayLastsMinutes () {
        Calendar startOfCalendar = Calendar.getInstance(DateTime.getSimpleTimeZone());
        startOfCalendar.setTime(getStartOfDay(getDayDate(0)));
        Calendar currentTimeCalendar = Calendar.getInstance(DateTime.getSimpleTimeZone());
        currentTimeCalendar.setTime(new Date(TimeUtils.getServerTime()));

        return (currentTimeCalendar.getTimeInMillis() - startOfCalendar.getTimeInMillis()) / 1000 / 60;
    }

    /**
     * Takes seconds; the month name follows the device default locale, because the pattern
     * constructor uses that locale.
     */
    public static String getFormattedEventDate(long day) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DEFAULT_EVENTS_DATE_FORMAT_PATTERN);
        dateFormat.setTimeZone(DateTime.getSimpleTimeZone());
        return dateFormat.format(day * 1000);
    }

    /**
     * The caller supplies the unit names in this order: index 0 days, 1 hours, 2 minutes, 3
     * seconds. Below one hour only a single unit is shown. Example: 3,725 gives "1 " +
     * timeIntervals[1] + " 2 " + timeIntervals[2].
     */
    public static String getFormattedDuration(String [] timeIntervals,
                                              long timeStamp) {
        StringBuilder stringBuilder = new StringBuilder();

        timeStamp *= 1000;

        if (timeStamp < MINUTE) {
            long seconds = timeStamp / SECOND;
            stringBuilder
                    .append(seconds).append(" ").append(timeIntervals[3]);
        } else if (timeStamp < HOUR) {
            long minutes = timeStamp / MINUTE;
            long seconds = (timeStamp / SECOND) - (minutes * 60L);
            stringBuilder
                    .append(minutes).append(" ").append(timeIntervals[2]);
        } else if (timeStamp < DAY) {
            long hours = timeStamp / HOUR;
            long minutes = (timeStamp / MINUTE) - (hours * 60);
            stringBuilder
                    .append(hours).append(" ").append(timeIntervals[1]).append(" ")
                    .append(minutes).append(" ").append(timeIntervals[2]);
        } else {
            long days = timeStamp / DAY;
            long hours = (timeStamp / HOUR) - (days * 24L);
            stringBuilder
                    .append(days).append(" ").append(timeIntervals[0]).append(" ").
                    append(hours).append(" ").append(timeIntervals[1]);
        }
        return stringBuilder.toString();
    }

    public static DateFormat getDeviceDefaultTimeFormat(Context context, boolean addSeconds){
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        // Seconds can be added only when the device format is a SimpleDateFormat; every "mm" in
        // its pattern becomes "mm:ss", so "HH:mm" becomes "HH:mm:ss". Other formats are returned
        // without seconds.
        if (addSeconds && timeFormat instanceof SimpleDateFormat){
            timeFormat = new SimpleDateFormat(((SimpleDateFormat) timeFormat).toPattern().replace("mm", "mm:ss"));
        }
        // Applied in both cases, so times display in the configured zone rather than the device
        // zone.
        timeFormat.setTimeZone(DateTime.getSimpleTimeZone());
        return timeFormat;
    }

    public static DateFormat getDeviceDefaultTimeFormat(Context context){
        return getDeviceDefaultTimeFormat(context, false);
    }

    public static DateFormat getDeviceDefaultDateFormat(Context context){
        // Uses the device's short date format, set to the configured zone.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        dateFormat.setTimeZone(DateTime.getSimpleTimeZone());
        return dateFormat;
    }
}

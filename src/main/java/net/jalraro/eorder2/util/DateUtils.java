package net.jalraro.eorder2.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats for the JSON (de)serializers and calendar-day helpers. Every format getter returns
 * a new instance, because SimpleDateFormat is not thread-safe.
 */
public class DateUtils {

    private static final String ISO_DATE_PATTERN = "yyyy-MM-dd";
    private static final String ISO_DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String ISO_DATE_TIME_ZONE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssXXX";
    private static final String UTC_ISO_DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    // region Formats

    /**
     * yyyy-MM-dd in the device time zone.
     */
    public static SimpleDateFormat getNewIsoDateFormat() {
        return new SimpleDateFormat(ISO_DATE_PATTERN, Locale.ENGLISH);
    }

    /**
     * yyyy-MM-dd'T'HH:mm:ss in the device time zone, without an offset.
     */
    public static SimpleDateFormat getNewIsoDateTimeFormat() {
        return new SimpleDateFormat(ISO_DATE_TIME_PATTERN, Locale.ENGLISH);
    }

    /**
     * yyyy-MM-dd'T'HH:mm:ss+hh:mm: the device time zone with its offset written out, e.g.
     * 2020-05-01T10:00:00+03:00.
     */
    public static SimpleDateFormat getNewIsoDateTimeZoneFormat() {
        return new SimpleDateFormat(ISO_DATE_TIME_ZONE_PATTERN, Locale.ENGLISH);
    }

    /**
     * yyyy-MM-dd read and written in UTC.
     */
    public static SimpleDateFormat getNewUtcIsoDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(ISO_DATE_PATTERN, Locale.ENGLISH);
        format.setTimeZone(UTC);
        return format;
    }

    /**
     * yyyy-MM-dd'T'HH:mm:ss'Z' read and written in UTC, e.g. 2020-05-01T07:00:00Z.
     */
    public static SimpleDateFormat getNewUtcIsoDateTimeFormat() {
        SimpleDateFormat format = new SimpleDateFormat(UTC_ISO_DATE_TIME_PATTERN, Locale.ENGLISH);
        format.setTimeZone(UTC);
        return format;
    }

    /**
     * Null for null or empty text, or text the format cannot parse.
     */
    public static Date stringToDate(String text, DateFormat format) {
        if (Utils.isStringEmpty(text)) {
            return null;
        }
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Null for a null date.
     */
    public static String dateToString(Date date, DateFormat format) {
        return date == null ? null : format.format(date);
    }

    // endregion

    // region UTC wall clock

    /**
     * The current UTC wall-clock time held in a local Date, for fields that the plain ISO format
     * writes without an offset: at 12:00 in UTC+3 this is a Date showing 09:00.
     */
    public static Date getUtcDate() {
        long now = System.currentTimeMillis();
        return new Date(now - TimeZone.getDefault().getOffset(now));
    }

    /**
     * Reverse of getUtcDate: a UTC wall-clock time read into a local Date is moved to the local
     * wall clock. Null stays null.
     */
    public static Date convertUtcToLocal(Date utcDate) {
        if (utcDate == null) {
            return null;
        }
        long time = utcDate.getTime();
        return new Date(time + TimeZone.getDefault().getOffset(time));
    }

    // endregion

    // region Calendar days

    /**
     * Midnight at the start of the date's day, in the device time zone.
     */
    public static Date getOnlyDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        clearTime(calendar);
        return calendar.getTime();
    }

    /**
     * Same as getOnlyDate.
     */
    public static Date getStart(Date date) {
        return getOnlyDate(date);
    }

    /**
     * Midnight at the start of tomorrow.
     */
    public static Date getTomorrowDate() {
        return addDaysToDate(getOnlyDate(new Date()), 1);
    }

    public static Date addDaysToDate(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    /**
     * Midnight at the start of the current month.
     */
    public static Date getFirstMonthDayDate() {
        return getFirstMonthDayDate(new Date());
    }

    /**
     * Midnight at the start of the first day of the date's month.
     */
    public static Date getFirstMonthDayDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        clearTime(calendar);
        return calendar.getTime();
    }

    /**
     * Midnight at the start of this week's Monday.
     */
    public static Date getMondayDate() {
        return getMondayDate(new Date());
    }

    /**
     * Midnight at the start of the Monday of the date's week; weeks run Monday to Sunday.
     */
    public static Date getMondayDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        clearTime(calendar);
        int daysFromMonday = (calendar.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
        calendar.add(Calendar.DATE, -daysFromMonday);
        return calendar.getTime();
    }

    /**
     * Midnight at the start of the Sunday that ends the date's Monday-to-Sunday week.
     */
    public static Date getSundayDate(Date date) {
        return addDaysToDate(getMondayDate(date), 6);
    }

    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);
        return isSameDay(calendar1, calendar2);
    }

    public static boolean isSameDay(Calendar calendar1, Calendar calendar2) {
        if (calendar1 == null || calendar2 == null) {
            return false;
        }
        return calendar1.get(Calendar.ERA) == calendar2.get(Calendar.ERA)
                && calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean datesAreEqualWithoutTime(Date date1, Date date2) {
        return isSameDay(date1, date2);
    }

    public static boolean isToday(Date date) {
        return isSameDay(date, new Date());
    }

    public static boolean isTomorow(Date date) {
        return isSameDay(date, getTomorrowDate());
    }

    /**
     * Whole calendar days from the first date to the second, negative when the second is
     * earlier. Times of day are ignored, and a daylight-saving shift does not change the count.
     */
    public static int daysDiferentBetwenDates(Date from, Date to) {
        Calendar fromDay = Calendar.getInstance();
        fromDay.setTime(from);
        clearTime(fromDay);
        Calendar toDay = Calendar.getInstance();
        toDay.setTime(to);
        clearTime(toDay);
        long fromUtcDays = (fromDay.getTimeInMillis() + fromDay.get(Calendar.ZONE_OFFSET) + fromDay.get(Calendar.DST_OFFSET)) / 86400000L;
        long toUtcDays = (toDay.getTimeInMillis() + toDay.get(Calendar.ZONE_OFFSET) + toDay.get(Calendar.DST_OFFSET)) / 86400000L;
        return (int) (toUtcDays - fromUtcDays);
    }

    private static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    // endregion
}

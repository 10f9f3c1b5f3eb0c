package com.dravivan.pigeons.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers for message queries and retry scheduling. All use the default time zone.
 */
public class MsgDateUtils {

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" to epoch milliseconds.
     *
     * @throws IllegalArgumentException if the text does not match the pattern
     */
    public static long parseDateString(String dateString) {
        return parse(dateString, DATE_TIME_PATTERN).getTime();
    }

    /**
     * Returns the last millisecond (23:59:59.999) of the day in the text. Only the leading
     * "yyyy-MM-dd" is read, so both "2020-01-02" and "2020-01-02 10:00:00" give the end of
     * 2 January 2020.
     *
     * @throws IllegalArgumentException if the text does not start with a date
     */
    public static long parseDateEndString(String dateString) {
        Date startOfDay = parse(dateString, DATE_PATTERN);
        // For example, midnight of 2 January plus one calendar day, minus 1 ms, gives
        // 23:59:59.999. Adding a day, not 86,400,000 ms, keeps this right on daylight-saving days.
        return add(startOfDay, 1, Calendar.DATE).getTime() - 1;
    }

    /**
     * Midnight (00:00:00.000) at the start of the given date's day.
     */
    public static Date getStartOfDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Adds amount units of a Calendar field (e.g. Calendar.MINUTE) to the date; the given date
     * is not changed.
     */
    public static Date add(Date date, int amount, int calendarField) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Negative amounts go backwards, and overflow carries into larger fields, e.g. adding 90
        // minutes adds 1 hour 30 minutes.
        calendar.add(calendarField, amount);
        return calendar.getTime();
    }

    private static Date parse(String dateString, String pattern) {
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict parsing rejects values such as month 13 instead of rolling them into the next
        // year.
        format.setLenient(false);
        try {
            // Only the leading text that matches is read, and anything after it is ignored.
            return format.parse(dateString);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Date '" + dateString + "' does not match " + pattern, e);
        }
    }

}

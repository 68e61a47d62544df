package com.bradalor.nethdstratus.playback;

import java.util.Calendar;

/**
 * The search range chosen in the time picker, kept for the whole process. Before any pick it is
 * today, from 00:00:00 to 23:59:59.
 */
public class TimeBarShowInfo {

    /**
     * Both are null until the time picker sets them.
     */
    private static Calendar sStartCalendar;
    private static Calendar sStopCalendar;

    /** Writes the current search range into the two calendars. */
    public static synchronized void initDefualtCalendar(Calendar start, Calendar end) {
        if (null == sStartCalendar) {
            // The default day is today, in the default time zone.
            start.setTimeInMillis(System.currentTimeMillis());
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
        } else {
            start.setTimeInMillis(sStartCalendar.getTimeInMillis());
        }
        if (null == sStopCalendar) {
            end.setTimeInMillis(System.currentTimeMillis());
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
        } else {
            end.setTimeInMillis(sStopCalendar.getTimeInMillis());
        }
        // Milliseconds are cleared, so a range always starts and ends on whole seconds.
        start.set(Calendar.MILLISECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
    }

    /** date = {year, month 0-11, day, hour, minute} */
    public static synchronized void upDateDefaultSearchStartCalendar(int[] date) {
        // The array needs at least five elements; a shorter one throws
        // ArrayIndexOutOfBoundsException.
        sStartCalendar = toCalendar(date);
    }

    /** date = {year, month 0-11, day, hour, minute} */
    public static synchronized void upDateDefaultSearchStopCalendar(int[] date) {
        sStopCalendar = toCalendar(date);
    }

    private static Calendar toCalendar(int[] date) {
        Calendar c = Calendar.getInstance();
        // Clearing first zeroes the seconds and milliseconds, which set() leaves alone.
        c.clear();
        c.set(date[0], date[1], date[2], date[3], date[4], 0);
        return c;
    }
}

/*
 * Date helpers for the reports. They move a date to the first or last millisecond of its day in
 * the device's time zone, and format single dates and ranges with Spanish wording and the default
 * locale's month names.
 */
package com.galdarex.android.recargas.retail.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * The first instant of the date's day.
     */
    public static Date startDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Zeroing every time field means a query between startDate and endDate of the same date
        // covers that whole day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The last instant of the date's day.
     */
    public static Date endDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        // Setting 999 ms makes the bound reach the day's last instant, so a record at 23:59:59.5
        // still falls inside.
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    public static String format(Date date) {
        // The pattern gives the day number, the abbreviated month name and the four-digit year,
        // joined by the literal word de.
        return new SimpleDateFormat("d 'de' MMM 'de' yyyy", Locale.getDefault()).format(date);
    }

    /**
     * A range that runs from the date to today.
     */
    public static String formatRange(Date startDate) {
        return "Desde el " + format(startDate) + " hasta hoy";
    }

    public static String formatRange(Date startDate, Date endDate) {
        return format(startDate) + " - " + format(endDate);
    }
}

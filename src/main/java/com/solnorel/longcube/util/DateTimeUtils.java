/*
 * Formats epoch-millisecond times for display and for file names, and classifies them as today,
 * yesterday, this week or last week in the device's default time zone and locale. Day checks
 * compare strings from the locale's default date format. Week checks compare Calendar WEEK_OF_YEAR
 * numbers. The relative-span helper shows a "now" string for times that are not in the past.
 */
package com.solnorel.longcube.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.solnorel.longcube.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {

    /**
     * The formatted string has no time of day, so two instants on the same local date give equal
     * strings; isToday and isYesterday rely on this.
     */
    private static String getDate(Date date) {
        return DateFormat.getDateInstance().format(date);
    }

    public static String getDateTime(long time) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.getDefault());
        Date result = new Date(time);
        return dateFormat.format(result);
    }

    public static boolean isToday(long time) {
        return getDate(new Date(time)).equals(getDate(new Date()));
    }

    public static boolean isYesterday(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        return getDate(new Date(time)).equals(getDate(calendar.getTime()));
    }

    public static boolean isThisWeek(long time) {
        Calendar calendar = Calendar.getInstance();
        int thisweek = calendar.get(Calendar.WEEK_OF_YEAR);
        calendar.setTime(new Date(time));
        // Only the week number is compared, not the year, so the same week number in another year
        // also matches.
        return thisweek == calendar.get(Calendar.WEEK_OF_YEAR);
    }

    public static boolean isLastWeek(long time) {
        Calendar calendar = Calendar.getInstance();
        // In week 1, lastweek becomes 0, a value WEEK_OF_YEAR never returns, so no time matches;
        // the year is ignored here too.
        int lastweek = calendar.get(Calendar.WEEK_OF_YEAR) - 1;
        calendar.setTime(new Date(time));
        return lastweek == calendar.get(Calendar.WEEK_OF_YEAR);
    }

    public static String getYearMonth(long time) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy MMMM", Locale.getDefault());
        Date result = new Date(time);
        return dateFormat.format(result);
    }

    public static String getFileName(long time) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss.SSS", Locale.getDefault());
        Date result = new Date(time);
        return dateFormat.format(result);
    }

    public static String getYearMonthDay(long time) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date result = new Date(time);
        return dateFormat.format(result);
    }

    public static CharSequence getRelativeTimeSpanString(Context context, long time, long now, long minResolution) {
        // A time equal to or later than now shows the R.string.now text instead of a future phrase
        // from DateUtils.
        if (time >= now)
            return context.getString(R.string.now);
        return DateUtils.getRelativeTimeSpanString(time, now, minResolution);
    }
}

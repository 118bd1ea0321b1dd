/*
 * Formats times and "day" labels for the app. A day runs from 06:00 local time to 06:00 the next
 * day, not from midnight. init must run first: it reads the 12/24-hour setting and Resources and
 * builds the locale-specific formats, and until then those fields are null. getStartOfDayInMs
 * defines the 06:00 boundary. getDayOfTimeInMs uses it to turn a timestamp into an offset from
 * today, and the formatDay methods turn small offsets into "today"/"tomorrow" strings and larger
 * ones into weekday dates. Time-only strings are memoised per exact millisecond value in one of
 * two maps, chosen by the clock setting.
 */
package com.ralnoren.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import com.ralnoren.android.R;
import com.ralnoren.android.marketspecific.Settings;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class TimeHelper {

    /**
     * Time conversions.
     */
    public static final long MIN_IN_MS = 60000L;
    public static final long HOUR_IN_MS = 3600000L;
    public static final long DAY_IN_MS = 86400000L;
    /**
     * Keyed by the full millisecond timestamp, so two times in the same minute are still stored
     * separately.
     */
    private static final HashMap<Long, String> times_12h_cache = new HashMap<>();
    private static final HashMap<Long, String> times_24h_cache = new HashMap<>();
    /**
     * Read once in init. A later change to the device clock setting is not seen until init runs
     * again.
     */
    private static boolean deviceUsing24HourFormat;

    /**
     * Formats for time.
     */
    public static final SimpleDateFormat TIME_24H = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat TIME_12H = new SimpleDateFormat("h:mma");

    private static SimpleDateFormat WEEKDAY_SHORT_DATE;
    private static SimpleDateFormat WEEKDAY_SHORT_DATE_US;
    private static SimpleDateFormat WEEKDAY_DATE;
    private static SimpleDateFormat WEEKDAY_DATE_US;
    private static Resources resources;

    public static SimpleDateFormat LOCAL_MONTH_DATE = null;

    public static void init(Context context) {
        deviceUsing24HourFormat = DateFormat.is24HourFormat(context);
        resources = context.getResources();
        LOCAL_MONTH_DATE = new SimpleDateFormat(context.getString(R.string.local_month_date));

        // Weekday names come from app resources instead of the locale's own, so the E and EEEE
        // patterns below print those strings.
        DateFormatSymbols symbols = new DateFormatSymbols(Settings.APP_LOCALE);
            symbols.setWeekdays(resources.getStringArray(R.array.weekdays_cap));
            symbols.setShortWeekdays(resources.getStringArray(R.array.short_weekdays_cap));

        WEEKDAY_SHORT_DATE = new SimpleDateFormat("E d/M", symbols);
        WEEKDAY_SHORT_DATE_US = new SimpleDateFormat("E M/d", symbols);
        WEEKDAY_DATE = new SimpleDateFormat("EEEE d/M", symbols);
        WEEKDAY_DATE_US = new SimpleDateFormat("EEEE M/d", symbols);
    }

    public static boolean isUsing24HourClock() {
        return deviceUsing24HourFormat;
    }

    public static String format(long timeMs, Format format) {
        // Any other value, including null, takes the month-date branch.
        if (format == Format.ONLY_TIME) {
            if (deviceUsing24HourFormat) {
                if (times_24h_cache.containsKey(timeMs)) {
                    return times_24h_cache.get(timeMs);
                } else {
                    String formatted = TIME_24H.format(new Date(timeMs));
                    times_24h_cache.put(timeMs, formatted);
                    return formatted;
                }
            }
            if (times_12h_cache.containsKey(timeMs)) {
                return times_12h_cache.get(timeMs);
            } else {
                String formatted = TIME_12H.format(new Date(timeMs));
                times_12h_cache.put(timeMs, formatted);
                return formatted;
            }
        } else {
            // Before init, LOCAL_MONTH_DATE is null. The resulting NullPointerException is logged
            // and an empty result returned.
            try {
                return LOCAL_MONTH_DATE.format(new Date(timeMs));
            } catch (NullPointerException e) {
                Logger.e("TimeHelper :: format :: Could not format timestamp.", e);
            }
        }

        return "";
    }


    /**
     * Formats the given timestamp in milliseconds into a new string based on the date this service is called.
     *
     * @param timeMs    timestamp in milliseconds, or 0 / 1 for today / tomorrow
     * @param shortdate whether to use the short day format
     * @return the formatted day
     */
    public static String formatDayForTimestamp(long timeMs, boolean shortdate){
        int dayFromToday;
        if (shortdate){

            // Here 0 and 1 are treated as day offsets (today, tomorrow), not as epoch timestamps.
            // Any other value is converted to an offset first.
            if(timeMs == 0 || timeMs == 1){
                dayFromToday = (int) timeMs;
            } else {
                dayFromToday = TimeHelper.getDayOfTimeInMs(timeMs);
            }
            return formatShortDayFromToday(dayFromToday);

        } else {
            if(timeMs == 0 || timeMs == 1){
                dayFromToday = (int) timeMs;
            } else {
                dayFromToday = TimeHelper.getDayOfTimeInMs(timeMs);
            }
            return TimeHelper.formatDayFromToday(dayFromToday);
        }
    }

    public static String formatDayFromToday(int dayFromToday) {
        switch (dayFromToday) {
            case 0:
                return resources.getString(R.string.today_cap);

            case 1:
                return resources.getString(R.string.tomorrow_cap);


            default:
                // Formats 06:00 on the target day. Since that moment is always inside the intended
                // calendar date, the weekday and date printed match the offset.
                return WEEKDAY_DATE.format(new Date(TimeHelper.getStartOfDayInMs(dayFromToday)));
        }
    }

    public static String formatShortDayFromToday(int dayFromToday) {
        switch (dayFromToday) {
            case 0:
                return resources.getString(R.string.today_short_cap);

            case 1:
                return resources.getString(R.string.tomorrow_short_cap);


            default:
                return WEEKDAY_SHORT_DATE.format(new Date(TimeHelper.getStartOfDayInMs(dayFromToday)));
        }
    }

    public static int getDayOfTimeInMs(long timeMs) {
        // Today's day number follows local midnight too, as the timestamp's does below.
        long startOfToday = TimeHelper.getStartOfDayInMs(0);
        // Adding the zone offset before dividing counts whole days in local time. Because
        // startOfToday is 06:00, this is the local date on which the current 06:00-to-06:00 day
        // began.
        int todaysDay = (int) ((startOfToday + TimeZone.getDefault().getOffset(startOfToday)) / 1000 / 60 / 60 / 24);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeMs);
        int hour = c.get(Calendar.HOUR_OF_DAY);

        int dayForTimestamp = (int) ((timeMs + c.getTimeZone().getOffset(timeMs)) / 1000L / 60 / 60 / 24);
        // Times before 06:00 belong to the previous day. For example, if today's day began Monday
        // 06:00, Tuesday 02:00 gives Tuesday − 1 − Monday = 0 (today), and Tuesday 07:00 gives 1.
        return dayForTimestamp - (hour < 6 ? 1 : 0) - todaysDay;
    }

    public static long getStartOfDayInMs(int dayOffset) {
        // Shifting back six hours makes the hours before 06:00 count as the previous day. For
        // example, 03:00 Tuesday becomes 21:00 Monday, and the result is Monday 06:00.
        long now = System.currentTimeMillis() - 6 * HOUR_IN_MS;
        // dayOffset is widened to long by the multiplication, so large offsets don't overflow int.
        // Negative offsets give earlier days.
        long timeMs = now + dayOffset * DAY_IN_MS;

        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(timeMs);
        calendar.set(Calendar.HOUR_OF_DAY, 6);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    public static long getEndOfDayInMs(int dayOffset) {
        // Adds a fixed 24 hours, so the end of one day equals the start of the next in the usual
        // case.
        return getStartOfDayInMs(dayOffset) + (DAY_IN_MS);
    }

    /**
     * An enum representing different formats of {@link Date}.
     */
    public enum Format {
        ONLY_TIME,
        LOCAL_MONTH
    }
}

/*
 * Checks TimeHelper's day arithmetic, where day indexes count guide days from today and each guide
 * day starts at 06:00 local time. The first test uses the run's default time zone. The second sets
 * the default to Tokyo and restores it in finally, so later tests are unaffected.
 */
package com.ralnoren.android.util;

import static org.junit.Assert.assertEquals;

import com.ralnoren.android.R;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The guide's day runs from 06:00 to 06:00: the night hours belong to the day before. */
@RunWith(RobolectricTestRunner.class)
public class TimeHelperTest {

    @Test
    public void theNightBelongsToTheDayBeforeAndTheNextDayStartsAtSix() {
        long tomorrow = TimeHelper.getStartOfDayInMs(1);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(tomorrow);
        assertEquals(6, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, start.get(Calendar.MINUTE));

        assertEquals(1, TimeHelper.getDayOfTimeInMs(tomorrow));
        // One millisecond before tomorrow's 06:00, and five hours before it at 01:00, both still
        // belong to day 0.
        assertEquals(0, TimeHelper.getDayOfTimeInMs(tomorrow - 1));
        assertEquals(0, TimeHelper.getDayOfTimeInMs(tomorrow - 5 * TimeHelper.HOUR_IN_MS));
        assertEquals(tomorrow + TimeHelper.DAY_IN_MS, TimeHelper.getEndOfDayInMs(1));

        String today = RuntimeEnvironment.getApplication().getString(R.string.today_cap);
        // A time just before the next guide day starts is labelled with today_cap, not with the
        // next day's name.
        assertEquals(today, TimeHelper.formatDayForTimestamp(tomorrow - 1, false));
    }

    @Test
    public void laterTodayIsTodayInAZoneWellAheadOfUtc() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            assertEquals(0, TimeHelper.getDayOfTimeInMs(TimeHelper.getStartOfDayInMs(0) + TimeHelper.HOUR_IN_MS));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}

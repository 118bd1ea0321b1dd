/*
 * Drives the series page through the real activity: it opens an episode's program page, taps the
 * series button, checks the list rows, and then walks the follow controls through their modes by
 * polling the signed-in user's follow mode for that series. A second test skips the UI entirely.
 * It feeds hand-built JSON to SeriesBroadcastsModel to check how broadcasts starting at the same
 * second are ordered.
 */
package com.ralnoren.android.ui.fragments;

import static com.ralnoren.android.ApiServerRule.waitFor;
import static com.ralnoren.android.ui.fragments.Screens.drawFrames;
import static com.ralnoren.android.ui.fragments.Screens.tapRow;
import static com.ralnoren.android.ui.fragments.Screens.text;
import static com.ralnoren.android.ui.fragments.Screens.waitForTop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.ralnoren.android.ApiServerRule;
import com.ralnoren.android.R;
import com.ralnoren.android.SignedInUser;
import com.ralnoren.android.api.model.FollowMode;
import com.ralnoren.android.api.model.broadcast.SeriesBroadcastsModel;
import com.ralnoren.android.api.model.channel.ChannelBroadcastsModel.Broadcast;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.fragments.SeriesPageFragment.SeriesBroadcastRowData;
import com.ralnoren.android.ui.fragments.SeriesPageFragment.SeriesSectionRowData;
import com.ralnoren.android.ui.fragments.program.ProgramPageFragment;
import com.ralnoren.android.util.TimeHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A series from its episode's page: the series, its coming broadcasts by day, following it in its modes. */
@RunWith(RobolectricTestRunner.class)
public class SeriesPageFragmentTest {

    /**
     * JUnit applies this rule around each test method, so both tests here run inside it.
     */
    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void showsTheSeriesAndItsBroadcastsAndFollowsItInEachMode() {
        // The facade is kept so the follow steps can read users.user's follow mode for the series
        // after each click.
        ApiUserFacade users = SignedInUser.withProvider("12");
        // The series title on the page is later compared with this broadcast's programTitle, so
        // the episode's title must equal its series' title.
        Broadcast episode = Screens.tomorrowsFirst(b -> b.programType == 300);
        MainActivity activity = Screens.openProgram(episode);
        activity.findViewById(R.id.program_btn_series).performClick();
        SeriesPageFragment page = waitForTop(activity, SeriesPageFragment.class);
        ListView list = activity.findViewById(R.id.content_list);
        // More than three rows are needed because positions 2 and 3 are read below, as the first
        // day's section row and the first broadcast under it.
        waitFor(() -> list.getCount() > 3);
        drawFrames();
        assertEquals(episode.programTitle, text(activity, R.id.series_title));
        SeriesSectionRowData firstDay = (SeriesSectionRowData) list.getItemAtPosition(2);
        SeriesBroadcastRowData first = (SeriesBroadcastRowData) list.getItemAtPosition(3);
        // The section label must equal formatDayFromToday of the day the broadcast below it
        // starts. The day header therefore follows the first listed broadcast, not the current
        // date.
        assertEquals(TimeHelper.formatDayFromToday(TimeHelper.getDayOfTimeInMs(first.program.programStart)), firstDay.text);
        // A broadcast that has already ended must not head the list, so the first one still has to
        // be running or upcoming.
        assertTrue(first.program.programEnd > System.currentTimeMillis());

        // The id is read from the fragment rather than the episode, so the mode checks refer to
        // the series the page actually shows.
        long series = page.seriesId;
        // These four clicks form a cycle whose order matters. Follow gives NEW_OFF, the rerun box
        // then gives ALL_OFF, the reminders box gives ALL_ON, and follow again unfollows. Each
        // waitFor holds the next click until the account shows the previous change.
        activity.findViewById(R.id.follow_button).performClick();
        waitFor(() -> users.user.getFollowModeForSeries(series) == FollowMode.NEW_OFF);
        activity.findViewById(R.id.rerun_checkbox).performClick();
        waitFor(() -> users.user.getFollowModeForSeries(series) == FollowMode.ALL_OFF);
        activity.findViewById(R.id.automatic_reminders_checkbox).performClick();
        waitFor(() -> users.user.getFollowModeForSeries(series) == FollowMode.ALL_ON);
        activity.findViewById(R.id.follow_button).performClick();
        waitFor(() -> users.user.getFollowModeForSeries(series) == FollowMode.NOT_FOLLOWED);

        // Row 3 is the broadcast checked above, so the program page it opens must show that
        // broadcast's title.
        tapRow(activity, 3);
        waitForTop(activity, ProgramPageFragment.class);
        waitFor(() -> first.program.programTitle.equals(text(activity, R.id.program_title)));
    }

    @Test
    public void broadcastsAtTheSameTimeAreOrderedBySeasonAlsoWhenOneHasNone() throws JSONException {
        // Selects channel 1 alone, the only channel every broadcast built below airs on.
        ApiUserFacade.getInstance().getUser().getChannelSelection().initWithStringArray(new String[] {"1"});
        // Seconds, like the JSON times. All three episodes share this start, so only their seasons
        // can decide their order.
        long start = System.currentTimeMillis() / 1000;
        // Input order is seasons 2, 0, 1. Season 0 is the episode the test name calls seasonless.
        JSONArray programs = new JSONArray().put(episode(2, 1, start)).put(episode(0, 5, start)).put(episode(1, 1, start));

        StringBuilder seasons = new StringBuilder();
        for (SeriesBroadcastsModel.Broadcast broadcast : SeriesBroadcastsModel.fromJSONArray(programs).getFiltered()) {
            seasons.append(broadcast.programEpisodeSeason);
        }
        // "012" means ascending seasons with season 0 first. It also differs from the input order
        // 2, 0, 1, so a sort must have happened.
        assertEquals("012", seasons.toString());
    }

    /** A series program with one broadcast on channel 1, as the series call gives it (times in seconds). */
    private static JSONObject episode(int season, int number, long start) throws JSONException {
        JSONObject channel = new JSONObject().put("c_id", "1").put("c_name", "Kanal Ett");
        // Each broadcast lasts 1800 seconds, that is 30 minutes after its start.
        JSONObject broadcast = new JSONObject().put("p_start", start).put("p_end", start + 1800)
                .put("p_channels", new JSONArray().put(channel));
        // Deriving p_id from the season gives the three programs distinct ids: "s2", "s0" and
        // "s1".
        return new JSONObject().put("p_id", "s" + season).put("p_title", "Series").put("p_type", "300")
                .put("p_season", season).put("p_episode", number).put("broadcasts", new JSONArray().put(broadcast));
    }
}

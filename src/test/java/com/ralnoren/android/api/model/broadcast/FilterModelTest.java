/*
 * Parses FilterModel from JSON arrays shaped like the filter call's answer, building each entry
 * with the broadcast helper. Each filtering rule is checked by the program ids that remain, which
 * ids reads out in list order. Before every test the user's channel selection is set to channels 1
 * and 3, and parsing uses that selection to keep or drop each broadcast's channels.
 */
package com.ralnoren.android.api.model.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralnoren.android.api.model.broadcast.program.ProgramChannel;
import com.ralnoren.android.api.user.ApiUserFacade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The filter pages' rules on the broadcasts the filter call returns. */
@RunWith(RobolectricTestRunner.class)
public class FilterModelTest {

    /**
     * The value is in seconds, like the p_start and p_end values the helper writes, so an offset
     * of 3600 is one hour.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void userHasChannelsOneAndThree() {
        // Every model is parsed against this selection. Broadcasts placed only on channel 1
        // therefore survive parsing in the other tests.
        ApiUserFacade.getInstance().getUser().getChannelSelection().initWithStringArray(new String[] {"1", "3"});
    }

    @Test
    public void onlyTheUsersChannelsStayAndABroadcastOnNoneOfThemIsDropped() throws JSONException {
        // a is on channels 2 and 3, and b only on 2. a keeps just channel 3, while b has no
        // selected channel left and is dropped.
        FilterModel model = FilterModel.fromJSONArray(new JSONArray()
                .put(broadcast("a", now, now + 3600, 0, 0, null, 2, 3))
                .put(broadcast("b", now, now + 3600, 0, 0, null, 2)));

        assertEquals(List.of("a"), ids(model));
        assertEquals(1, model.broadcasts.get(0).channels.size());
        assertEquals(3, (int) model.broadcasts.get(0).channels.get(0).channelId);
    }

    @Test
    public void topListDropsEndedBroadcasts() throws JSONException {
        // ended finished 60 seconds ago; running began 60 seconds ago and lasts an hour.
        FilterModel model = FilterModel.fromJSONArray(new JSONArray()
                .put(broadcast("ended", now - 7200, now - 60, 0, 0, null, 1))
                .put(broadcast("running", now - 60, now + 3600, 0, 0, null, 1)));

        model.removeEndedBroadcasts();

        assertEquals(List.of("running"), ids(model));
    }

    @Test
    public void liveOnlyKeepsLiveSportsEvents() throws JSONException {
        // Only the first has both p_live set to 1 and the format Sports event; each of the other
        // two lacks one of these.
        FilterModel model = FilterModel.fromJSONArray(new JSONArray()
                .put(broadcast("live-event", now, now + 3600, 1, 0, "Sports event", 1))
                .put(broadcast("live-news", now, now + 3600, 1, 0, null, 1))
                .put(broadcast("rerun-event", now, now + 3600, 0, 0, "Sports event", 1)));

        model.filterLiveSportsEvents();

        assertEquals(List.of("live-event"), ids(model));
    }

    @Test
    public void newOnlyKeepsNewEpisodes() throws JSONException {
        // The two differ only in p_new, so the filter must decide on that flag alone.
        FilterModel model = FilterModel.fromJSONArray(new JSONArray()
                .put(broadcast("new", now, now + 3600, 0, 1, null, 1))
                .put(broadcast("rerun", now, now + 3600, 0, 0, null, 1)));

        model.filterNewEpisodes();

        assertEquals(List.of("new"), ids(model));
    }

    @Test
    public void channelsAreEqualByIdAndOneWithoutAnIdEqualsNoOther() throws JSONException {
        ProgramChannel one = new ProgramChannel(new JSONObject().put("c_id", 1).put("c_name", "Channel 1"));
        ProgramChannel sameId = new ProgramChannel(new JSONObject().put("c_id", 1).put("c_name", "Channel 1"));
        ProgramChannel noId = new ProgramChannel(new JSONObject().put("c_name", "Channel 1"));

        // Both channels land in one set entry, which needs equals and hashCode to agree for the
        // same c_id.
        assertEquals(1, new HashSet<>(List.of(one, sameId)).size());
        // This channel has no c_id key at all, and it must not equal a channel that has one, even
        // with the same name.
        assertFalse(noId.equals(one));
    }

    /** A broadcast as the filter call gives it (times in seconds). */
    private static JSONObject broadcast(String id, long start, long end, int live, int isNew, String format, int... channels)
            throws JSONException {
        // One channel object is added per id, named Channel followed by the id, forming the
        // broadcast's channel list.
        JSONArray on = new JSONArray();
        for (int channel : channels) {
            on.put(new JSONObject().put("c_id", channel).put("c_name", "Channel " + channel));
        }
        // A null format leaves p_format out of the object, because org.json's put with a null
        // value stores no key.
        return new JSONObject().put("p_id", id).put("p_title", id).put("p_start", start).put("p_end", end)
                .put("p_live", live).put("p_new", isNew).put("p_format", format).put("p_channels", on);
    }

    private static List<String> ids(FilterModel model) {
        List<String> out = new ArrayList<>();
        for (FilterModel.Broadcast b : model.broadcasts) {
            out.add(b.programId);
        }
        return out;
    }
}

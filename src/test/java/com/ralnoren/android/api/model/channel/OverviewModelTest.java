/*
 * Checks that getFilteredAndSorted keeps only the channels in the user's selection and orders them
 * by the selection, not by the order of the server's array.
 */
package com.ralnoren.android.api.model.channel;

import static org.junit.Assert.assertEquals;

import com.ralnoren.android.api.user.ApiUserFacade;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What's on lists only the user's chosen channels, in the user's order. */
@RunWith(RobolectricTestRunner.class)
public class OverviewModelTest {

    @Test
    public void keepsTheChosenChannelsInTheChosenOrder() throws Exception {
        // The split gives a blank, 6, an empty string and 2. Only 6 and 2 name channels, and
        // channel 4 is in the data but not chosen.
        ApiUserFacade.getInstance().getUser().getChannelSelection().initWithStringArray(" ,6,,2".split(","));
        OverviewModel model = OverviewModel.fromJSONArray(new JSONArray("[" + channel(2) + "," + channel(4) + "," + channel(6) + "]"));

        List<Integer> shown = new ArrayList<>();
        for (OverviewModel.Channel channel : model.getFilteredAndSorted()) {
            shown.add(channel.channelId);
        }
        assertEquals(List.of(6, 2), shown);
    }

    private static String channel(int id) {
        // Minimal channel JSON with an empty broadcast list, which is enough for the filter and
        // order checks.
        return "{\"c_id\":" + id + ",\"c_name\":\"Channel " + id + "\",\"c_numbers\":[\"" + id + "\"],\"broadcasts\":[]}";
    }
}

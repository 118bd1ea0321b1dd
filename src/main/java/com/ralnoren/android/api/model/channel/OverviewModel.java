/*
 * Parses a provider's channel overview array into Channel and Broadcast objects, keeping only
 * channels in the current user's channel selection, stored in a SparseArray keyed by channel id.
 * fromJSONArray builds each kept Channel with its icon, name, callsign, filtered numbers and a
 * light list of broadcasts. getFilteredAndSorted reads the selection again to return the stored
 * channels in selection order. Both methods read the user through the ApiUserFacade singleton, so
 * the selection at parse time decides what is stored and the selection at read time decides what
 * comes back and in which order.
 */
package com.ralnoren.android.api.model.channel;

import android.util.SparseArray;

import com.ralnoren.android.api.model.ModelHelper;
import com.ralnoren.android.api.model.RowType;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.util.Logger;
import com.ralnoren.android.util.TimeHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for a list of channels and its content
 */
public class OverviewModel {

    /**
     * Keyed by channelId; a repeated id in the response replaces the earlier channel.
     */
    private SparseArray<Channel> allChannelsAndBroadcastsForProvider = new SparseArray<>();


    /**
     * Channel model class
     */
    public static class Channel {

        public RowType rowType = RowType.NORMAL_ROW;

        public ArrayList<Broadcast> broadcasts = new ArrayList<>();
        public Integer channelId;
        public Integer channelIconId;
        public String channelIconUrl;
        public String channelName;
        public String channelCallsign;
        /**
         * Starts empty and, after parsing, holds only non-empty numbers other than "0".
         */
        public ArrayList<String> channelNumbers = new ArrayList<>();

        /**
         * Joins with comma and space, e.g. ["5","105"] gives "5, 105"; an empty list gives an
         * empty string.
         */
        public String channelNumbersStr() {
            String res = "";
            for (String nr : channelNumbers) {
                res += (res.length() > 0 ? ", " : "") + nr;
            }
            return res;
        }

        /**
         * Equality rests only on channelId and needs the other channel's id to be non-null.
         */
        @Override
        public boolean equals(Object other) {
            return other != null
                    && other instanceof Channel
                    && ((Channel) other).channelId != null
                    && ((Channel) other).channelId.equals(this.channelId);
        }
    }

    /**
     * Program model class
     */
    public static class Broadcast {
        /**
         * A lighter broadcast for the overview, without descriptions, channel fields or an end
         * time in seconds.
         */
        public String programId;
        public String programTitle;
        public long programStartTimeInS;
        public long programStartTimeInMs;
        public long programEndTimeInMs;
        public int programType;
        public boolean isLive;
        public boolean isNew;
        public String programStartTimeForDisplay;

        public String intro;
        /**
         * Read with optDouble, so NaN rather than null when p_imdb_rating is absent.
         */
        public Double imdbRating;
    }


    /**
     * @param array JSONArray sent by api
     * @return OverviewModel instance with the user's selected channels parsed
     * @throws JSONException if a required field is missing
     */
    public static OverviewModel fromJSONArray(JSONArray array) throws JSONException {
        OverviewModel model = new OverviewModel();

        for (int i = 0, len = array.length(); i < len; ++i) {
            JSONObject curChannel = array.getJSONObject(i);
            Channel newChannel = new Channel();

            // A non-numeric c_id throws NumberFormatException and aborts the whole parse.
            String id = curChannel.getString(ChannelBroadcastsModel.CHANNEL_ID);
            if (id != null) {
                newChannel.channelId = Integer.parseInt(id);
            } else {
                Logger.w("Skipping channel without channel id (c_id)");
                continue;
            }

            // Channels outside the selection are dropped before anything else is read, so their
            // broadcasts are not parsed or checked at all.
            if (!ApiUserFacade.getInstance().getUser().getChannelSelection().contains(newChannel.channelId)) {
                continue;
            }

            String iconId = ModelHelper.getCorrectStringValueFromJson(curChannel, ChannelBroadcastsModel.CHANNEL_ICON_ID);
            if (iconId != null) {
                newChannel.channelIconId = Integer.parseInt(iconId);
            }
            newChannel.channelIconUrl = ModelHelper.getCorrectStringValueFromJson(curChannel, "c_icon_url");

            newChannel.channelIconUrl = ModelHelper.correctHttpToHttps(newChannel.channelIconUrl);

            newChannel.channelName = curChannel.getString(ChannelBroadcastsModel.CHANNEL_NAME);

            newChannel.channelCallsign = ModelHelper.getCorrectStringValueFromJson(curChannel, ChannelBroadcastsModel.CHANNEL_CALLSIGN);

            JSONArray channelNumbers = ModelHelper.getCorrectArrayValueFromJson(curChannel, "c_numbers");

            // Each number is read inside its own try, so a bad entry is logged and skipped without
            // dropping the channel; empty strings and "0" are left out.
            for (int j=0; j<channelNumbers.length(); j++){
                try {
                    String number = channelNumbers.getString(j);
                    if (number != null && number.length() > 0 && !number.equals("0"))
                        newChannel.channelNumbers.add(number);
                } catch(Exception e){
                    Logger.i("OverviewModel :: fromJSONArray :: " + e.getMessage());
                }
            }

            // Unlike ChannelBroadcastsModel, a zero or negative icon id also falls back to the
            // channel id, as does a missing one.
            if (newChannel.channelIconId == null || newChannel.channelIconId <= 0) {
                newChannel.channelIconId = newChannel.channelId;
            }

            JSONArray programs = curChannel.getJSONArray(ChannelBroadcastsModel.BROADCASTS);
            int programsSize = programs.length();

            for (int u = 0; u < programsSize; ++u) {
                JSONObject curProgram = programs.getJSONObject(u);
                Broadcast newProgram = new Broadcast();
                newProgram.programId = curProgram.getString(ChannelBroadcastsModel.PROGRAM_ID);
                newProgram.programTitle = curProgram.getString(ChannelBroadcastsModel.PROGRAM_TITLE);
                newProgram.programStartTimeInS = Long.parseLong(curProgram.getString(ChannelBroadcastsModel.PROGRAM_START));
                newProgram.programStartTimeInMs = newProgram.programStartTimeInS * 1000;
                newProgram.programStartTimeForDisplay = TimeHelper.format(newProgram.programStartTimeInMs, TimeHelper.Format.ONLY_TIME);
                // End seconds go straight to milliseconds, e.g. "1500003600" becomes
                // 1500003600000.
                newProgram.programEndTimeInMs = Long.parseLong(curProgram.getString(ChannelBroadcastsModel.PROGRAM_END)) * 1000;
                newProgram.programType = Integer.parseInt(curProgram.getString(ChannelBroadcastsModel.PROGRAM_TYPE));
                newProgram.isLive = curProgram.getString(ChannelBroadcastsModel.PROGRAM_LIVE).equalsIgnoreCase("1");
                // Here a missing p_new throws, whereas ChannelBroadcastsModel treats it as false.
                newProgram.isNew = curProgram.getString(ChannelBroadcastsModel.PROGRAM_NEW).equalsIgnoreCase("1");
                newProgram.imdbRating = curProgram.optDouble("p_imdb_rating");
                // optString gives an empty string, not null, when p_intro is absent.
                newProgram.intro = curProgram.optString("p_intro");

                newChannel.broadcasts.add(newProgram);
            }

            // Stored under the parsed id; a later entry with the same id overwrites this one.
            model.allChannelsAndBroadcastsForProvider.put(newChannel.channelId, newChannel);
        }

        return model;
    }


    /**
     * @return the user's selected channels, in the order of the selection
     */
    public ArrayList<Channel> getFilteredAndSorted() {

        // Walks the current selection, not the map, so channels come out in selection order and
        // selected ids missing from the parse are skipped. Example: selection [7, 3, 9] with
        // parsed channels 3 and 7 returns 7 then 3.
        ArrayList<Channel> channelsContainer = new ArrayList<>();

        for (Integer channelId : ApiUserFacade.getInstance().getUser().getChannelSelection()) {
            Channel channel = allChannelsAndBroadcastsForProvider.get(channelId);
            if (channel != null) {
                channelsContainer.add(channel);
            }
        }

        return channelsContainer;
    }
}

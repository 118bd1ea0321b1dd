/*
 * Flattens a JSON array of programs into one list of Broadcast entries, one for each channel of
 * each broadcast of each program, and hands out filtered, sorted copies of it. fromJSONArray walks
 * the programs, their "broadcasts" arrays and each broadcast's "p_channels" array, passing the
 * channel index into the Broadcast constructor. That constructor copies the program fields, the
 * broadcast times and that single channel. getFiltered reads the current user's channel selection
 * from the ApiUserFacade singleton, keeps the matching entries and sorts them. For example, a
 * program with two broadcasts on three and zero channels yields three entries.
 */
package com.ralnoren.android.api.model.broadcast;

import com.ralnoren.android.api.model.ModelHelper;
import com.ralnoren.android.api.user.ApiUserFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeriesBroadcastsModel
{
    /**
     * Every expanded entry before filtering; only fromJSONArray fills it, and getFiltered never
     * changes it.
     */
    private ArrayList<SeriesBroadcastsModel.Broadcast> allBroadcasts;

    public SeriesBroadcastsModel() {
        allBroadcasts = new ArrayList<SeriesBroadcastsModel.Broadcast>();
    }

    /**
     * A program missing "broadcasts" or a broadcast missing "p_channels" makes getJSONArray throw
     * JSONException, so one malformed element fails the whole parse instead of being skipped.
     */
    public static SeriesBroadcastsModel fromJSONArray(JSONArray jsonArray) throws JSONException{
        SeriesBroadcastsModel model = new SeriesBroadcastsModel();
        for(int i = 0; i < jsonArray.length(); i++){
            JSONObject programJSON = jsonArray.getJSONObject(i);
            JSONArray broadcastsJSON = programJSON.getJSONArray("broadcasts");

            for(int j = 0; j < broadcastsJSON.length(); j++){
                JSONObject broadcastJSON = broadcastsJSON.getJSONObject(j);
                JSONArray p_channelsJSON = broadcastJSON.getJSONArray("p_channels");
                if (p_channelsJSON != null && p_channelsJSON.length() > 0) {
                    for (int k = 0; k < p_channelsJSON.length(); k++) {
                        // Program and broadcast fields are copied into every entry; k picks which
                        // channel this entry carries.
                        Broadcast broadcast = new Broadcast(programJSON, broadcastJSON, k);
                        model.allBroadcasts.add(broadcast);
                    }
                }
            }
        }
        return model;
    }

    /**
     * Builds a new list on each call, so filtering and sorting leave allBroadcasts untouched.
     */
    public ArrayList<SeriesBroadcastsModel.Broadcast> getFiltered(){
        ArrayList<SeriesBroadcastsModel.Broadcast> shows = new ArrayList<>();
        for(SeriesBroadcastsModel.Broadcast broadcast : this.allBroadcasts){
            // The selection is fetched from the singleton for each entry, so the result reflects
            // the user's selection at call time.
            if(ApiUserFacade.getInstance().getUser().getChannelSelection().contains(broadcast.channelId)){
                shows.add(broadcast);
            }
        }

        // Orders by start time, then season, then episode number; a season or episode of 0 sorts
        // first.
        Collections.sort(shows, new Comparator<SeriesBroadcastsModel.Broadcast>() {
            @Override
            public int compare(SeriesBroadcastsModel.Broadcast x, SeriesBroadcastsModel.Broadcast y) {
                // Uses explicit comparisons rather than a subtraction of longs, which could
                // overflow when narrowed to int. Example: with equal starts and seasons 1 and 2,
                // the season 1 entry comes first.
                if (x.programStart > y.programStart) {
                    return 1;
                } else if (x.programStart < y.programStart) {
                    return -1;
                } else {
                    if(x.programEpisodeSeason > y.programEpisodeSeason){
                        return 1;
                    } else if(x.programEpisodeSeason < y.programEpisodeSeason){
                        return -1;
                    } else {
                        if(x.programEpisodeNumber > y.programEpisodeNumber){
                            return 1;
                        } else if(x.programEpisodeNumber < y.programEpisodeNumber){
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                }
            }
        });

        return shows;
    }

    /**
     * One airing on one channel: the program's fields, the broadcast's times and the channel at
     * the given index.
     */
    public static class Broadcast {

        public Integer channelId;
        public String channelName;
        public Integer channelIconId;
        public String channelNumber;

        public String programId;
        public String programTitle;

        public String programEpisodeTitle;
        public long programEpisodeNumber;
        public long programEpisodesTotal;
        public long programEpisodeSeason;

        public int programType;

        public long programStart; // epoch in ms
        public long programEnd; // epoch in ms
        public boolean programIsLive;
        public boolean programIsNew;

        /**
         * position indexes p_channels; when that index holds no object, the channel ids become
         * null and the channel strings become empty instead of throwing.
         */
        public Broadcast(JSONObject programJSON, JSONObject broadcastJSON, int position) throws JSONException {
            JSONArray p_channelsJSON = broadcastJSON.getJSONArray("p_channels");

            if (p_channelsJSON != null && p_channelsJSON.length() > 0) {
                // optJSONObject returns null for an out-of-range index or a non-object element,
                // which guards the getJSONObject call below.
                if(p_channelsJSON.optJSONObject(position) != null) {
                    JSONObject channelJSONObject = p_channelsJSON.getJSONObject(position);

                    String c_id = channelJSONObject.getString("c_id");
                    if (c_id != null) {
                        // A non-numeric c_id throws NumberFormatException, which this constructor
                        // does not catch.
                        channelId = Integer.parseInt(c_id);
                    }

                    String iconId = ModelHelper.getCorrectStringValueFromJson(channelJSONObject, "c_icon_id");
                    if (iconId != null) {
                        channelIconId = Integer.parseInt(iconId);
                    } else {
                        // Falls back to the channel id; for example, c_id "42" with no icon id
                        // gives channelIconId 42.
                        channelIconId = channelId;
                    }

                    channelName = channelJSONObject.getString("c_name");
                    channelNumber = ModelHelper.getCorrectStringValueFromJson(channelJSONObject, "c_number");
                } else {
                    channelId = null;
                    channelName = "";
                    channelIconId = null;
                    channelNumber = "";
                }
            } else {
                channelId = null;
                channelName = "";
                channelIconId = null;
                channelNumber = "";
            }

            programId = ModelHelper.getCorrectStringValueFromJson(programJSON, "p_id");
            programTitle = ModelHelper.getCorrectStringValueFromJson(programJSON, "p_title");

            programEpisodeTitle = ModelHelper.getCorrectStringValueFromJson(programJSON, "p_episode_title");
            programEpisodeNumber = ModelHelper.getCorrectLongValueFromJson(programJSON, "p_episode");
            programEpisodesTotal = ModelHelper.getCorrectLongValueFromJson(programJSON, "p_episodes_in_season");
            programEpisodeSeason = ModelHelper.getCorrectLongValueFromJson(programJSON, "p_season");

            String pType = programJSON.getString("p_type");
            // p_type is required and must parse as an int, otherwise the constructor throws.
            programType = Integer.parseInt(pType);

            // p_start and p_end arrive in seconds and are scaled to milliseconds, so 3600 becomes
            // 3600000.
            programStart = broadcastJSON.getLong("p_start") * 1000;
            programEnd = broadcastJSON.getLong("p_end") * 1000;
            programIsLive = ModelHelper.getCorrectBooleanValueFromJson(broadcastJSON, "p_live");
            programIsNew = ModelHelper.getCorrectBooleanValueFromJson(broadcastJSON, "p_new");
        }
    }
}

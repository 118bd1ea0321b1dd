/*
 * Parses a JSON array of search hits into Broadcast objects and then groups them by day.
 * fromJSONArray fills the broadcasts list first and only afterwards builds sections, which stores
 * the same Broadcast objects under a day string from TimeHelper. Each Broadcast reads a reduced
 * set of program fields plus its channels keyed by channel id.
 */
package com.ralnoren.android.api.model.broadcast;

import com.ralnoren.android.api.model.ModelHelper;
import com.ralnoren.android.api.model.broadcast.program.ProgramChannel;
import com.ralnoren.android.util.Logger;
import com.ralnoren.android.util.TimeHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchModel {

    /**
     * Keys are day strings kept in order of first appearance. The lists share their Broadcast
     * objects with the broadcasts field.
     */
    public LinkedHashMap<String, ArrayList<Broadcast>> sections;
    public ArrayList<Broadcast> broadcasts;

    public SearchModel(){
        this.sections = new LinkedHashMap<>();
        this.broadcasts = new ArrayList<>();
    }

    // JSON Array - parser
    public static SearchModel fromJSONArray(JSONArray jsonArray) throws JSONException {

        SearchModel mod = new SearchModel();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject data = jsonArray.getJSONObject(i);

            Broadcast broad = new Broadcast(data);

            mod.broadcasts.add(broad);

        }

        // This must run after all broadcasts are added, because it rebuilds sections from the full
        // list and clears any earlier contents.
        mod.createSectionsFromBroadcasts();

        return mod;

    }


    /**
     * Changes section only when the day differs from the one before. Input that is not sorted by
     * start time, say days A, B, A, adds the second A's broadcasts to the first A section.
     */
    private void createSectionsFromBroadcasts(){
        this.sections.clear();

        ArrayList<Broadcast> tmpSection = null;
        String tmpDay = "";

        for (Broadcast broad : this.broadcasts) {

            // first - get the day of the broadcast
            String day = TimeHelper.formatDayForTimestamp(broad.programStart, false);

            // if we have another day - its section, new for a day not seen yet:
            if (tmpSection == null || !day.equals(tmpDay)){
                tmpSection = this.sections.get(day);
                if (tmpSection == null) {
                    tmpSection = new ArrayList<>();
                    this.sections.put(day, tmpSection);
                }
                tmpDay = day;
            }

            // add it to the section
            tmpSection.add(broad);
        }
    }

    public static class Broadcast{

        public String programId;
        public String programTitle;
        public String programIntro;

        public long programStart;
        public long programEnd;

        public boolean programIsLive;
        public int programType;

        public LinkedHashMap<Integer,ProgramChannel> channels;

        public Broadcast(JSONObject json)throws  JSONException{

            channels = new LinkedHashMap<>();

            this.programId = ModelHelper.getCorrectStringValueFromJson(json,"p_id");
            this.programTitle = ModelHelper.getCorrectStringValueFromJson(json,"p_title");
            this.programIntro = ModelHelper.getCorrectStringValueFromJson(json,"p_intro");

            // Unlike ProgramModel, these keys are read without a presence check, and both values
            // are multiplied by 1000.
            this.programStart = ModelHelper.getCorrectLongValueFromJson(json,"p_start") *1000;
            this.programEnd = ModelHelper.getCorrectLongValueFromJson(json,"p_end")*1000;

            this.programIsLive = ModelHelper.getCorrectBooleanValueFromJson(json,"p_live");
            this.programType = ModelHelper.getCorrectIntegerValueFromJson(json,"p_type");

            // channels
            JSONArray channelsArr = ModelHelper.getCorrectArrayValueFromJson(json,"p_channels");

            int len = channelsArr.length();
            for (int i = 0; i < len; i++) {
                JSONObject chan = channelsArr.getJSONObject(i);
                ProgramChannel modChan = new ProgramChannel(chan);
                // Channels without an id are skipped. A repeated id replaces the earlier channel
                // but keeps the position the key first got in the map.
                if (modChan.channelId != null) {
                    try {
                        this.channels.put(modChan.channelId,modChan);
                    } catch (Exception e){
                        Logger.e("SearchModel :: Broadcast :: Broadcast(JSONObject json) :: Could not convert channelId to int. ",e);
                    }
                }
            }

        }

        /**
         * Joins only the channel names with ", " in map order, without numbers; it returns "" when
         * there are no channels.
         */
        public String getChannelNames(){
            String res = "";
            for (ProgramChannel programChannel : channels.values()) {
                res +=  (res.length()>0?", ":"")+programChannel.channelName;
            }
            return res;

        }

    }
}

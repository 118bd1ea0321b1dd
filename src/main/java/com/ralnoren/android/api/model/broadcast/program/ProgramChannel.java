/*
 * Builds a channel record from JSON: an integer id and icon id, a name, and a list of channel
 * numbers gathered from the "c_numbers" array plus the single "c_number" value. equals and
 * hashCode both rest on channelId, so records for the same channel collapse in a HashSet or act as
 * one HashMap key.
 */
package com.ralnoren.android.api.model.broadcast.program;

import com.ralnoren.android.api.model.ModelHelper;
import com.ralnoren.android.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramChannel implements Serializable {
    public Integer channelId;
    public String channelName;
    public Integer channelIconId;
    /**
     * Initialized at declaration so the no-argument constructor also yields an empty, non-null
     * list.
     */
    public ArrayList<String> channelNumbers = new ArrayList<>();

    public ProgramChannel() {}

    public ProgramChannel(JSONObject programChannelJSON) throws JSONException {

        // channelId stays null when "c_id" is absent; such a channel equals no other.
        String c_id = ModelHelper.getCorrectStringValueFromJson(programChannelJSON, "c_id");
        if (c_id != null) {
            channelId = Integer.parseInt(c_id);
        }

        String iconId = ModelHelper.getCorrectStringValueFromJson(programChannelJSON, "c_icon_id");
        if (iconId != null) {
            // Unlike Broadcast in SeriesBroadcastsModel, there is no fallback to the channel id,
            // so channelIconId stays null without an icon id.
            channelIconId = Integer.parseInt(iconId);
        }

        channelName = ModelHelper.getCorrectStringValueFromJson(programChannelJSON, "c_name");
        channelNumbers.clear();
        JSONArray numbers = ModelHelper.getCorrectArrayValueFromJson(programChannelJSON, "c_numbers");
        // Each element is read on its own, so one bad element is logged and skipped. Empty strings
        // and "0" are dropped; for example, ["5","0",""] gives ["5"].
        for (int k=0; k < numbers.length(); k++) {
            try {
                String number = numbers.getString(k);
                if (number != null && number.length() > 0 && !number.equals("0")) {
                    channelNumbers.add(number);
                }
            } catch (Exception e) {
                Logger.i("ProgramChannel :: "+e.getMessage());
            }
        }
        // Add to channel numbers with string "c_number".
        String extra = ModelHelper.getCorrectStringValueFromJson(programChannelJSON, "c_number");
        if (extra != null && !extra.equals("")) {
            // Appended last without checking the list, so c_numbers ["5"] together with c_number
            // "5" gives ["5","5"].
            channelNumbers.add(extra);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (o == this) return true;
        if (!(o instanceof ProgramChannel)) return false;
        // Equality depends only on channelId, and so does hashCode.
        return this.channelId != null && this.channelId.equals(((ProgramChannel) o).channelId);
    }

    @Override
    public int hashCode() {
        return channelId != null ? channelId.hashCode() : 0;
    }
}

/*
 * Holds one series record parsed from a JSON object: scalar fields are copied by key, each element
 * of the media array becomes a ProgramMedia, hashtag strings are collected, and one description is
 * chosen from several. fromJSONObject creates an empty model and fills it through addDataFromJson,
 * which can also be called on an existing instance. mediaWithType then searches the parsed media.
 */
package com.ralnoren.android.api.model.series;

import com.ralnoren.android.api.model.FollowMode;
import com.ralnoren.android.api.model.ModelHelper;
import com.ralnoren.android.api.model.broadcast.program.ProgramMedia;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeriesModel {

    public int seriesType;
    public long seriesId;
    public String seriesTitle;

    /**
     * Both lists start empty and addDataFromJson only appends to them, so parsing twice into one
     * instance keeps the earlier entries and can duplicate them.
     */
    public ArrayList<ProgramMedia> media = new ArrayList<>();
    public ArrayList<String> hashtags = new ArrayList<>();
    public int seriesNextBroadcastStart;
    public int seriesNextBroadcastEnd;
    public int seriesFollowed;
    /**
     * Stays null unless the JSON carries a non-empty follow_mode string.
     */
    public FollowMode seriesFollowMode;
    /**
     * Set to the text of the s_descriptions entry with the greatest length; it stays null when no
     * entry has a positive length.
     */
    public String seriesDescription;

    public SeriesModel() {
    }

    /**
     * Linear scan that returns the first media whose type matches, or null when none does; when
     * two entries share a type, the one parsed first wins.
     */
    public ProgramMedia mediaWithType(ProgramMedia.MediaType type) {
        for (ProgramMedia programMedia : media) {
            if (programMedia.mediaType == type) {
                return programMedia;
            }
        }
        return null;
    }

    public static SeriesModel fromJSONObject(JSONObject json) throws JSONException {
        SeriesModel model = new SeriesModel();
        model.addDataFromJson(json);
        return model;
    }

    /**
     * Reads each scalar through ModelHelper by its JSON key, then fills media, hashtags and
     * description from three arrays; a JSONException from a malformed array element stops parsing
     * with the earlier fields already set.
     */
    public void addDataFromJson(JSONObject json) throws JSONException {
        seriesType = ModelHelper.getCorrectIntegerValueFromJson(json, "s_type");
        seriesTitle = ModelHelper.getCorrectStringValueFromJson(json, "s_title");
        seriesId = ModelHelper.getCorrectLongValueFromJson(json, "s_id");
        seriesNextBroadcastStart = ModelHelper.getCorrectIntegerValueFromJson(json, "next_broadcast");
        seriesNextBroadcastEnd = ModelHelper.getCorrectIntegerValueFromJson(json, "next_broadcast_end");
        seriesFollowed = ModelHelper.getCorrectIntegerValueFromJson(json, "follow_date");
        String followMode = ModelHelper.getCorrectStringValueFromJson(json, "follow_mode");
        // An absent or empty follow_mode leaves seriesFollowMode at its previous value instead of
        // calling FollowMode.fromString.
        if (followMode != null && followMode.length() > 0) {
            seriesFollowMode = FollowMode.fromString(followMode);
        }

        JSONArray mediaList = ModelHelper.getCorrectArrayValueFromJson(json, "s_media");
        int mediaLength = mediaList.length();
        for (int i = 0; i < mediaLength; i++) {
            JSONObject mediaJSON = mediaList.getJSONObject(i);
            ProgramMedia media = new ProgramMedia(mediaJSON);
            this.media.add(media);
        }

        JSONArray hashtagsList = ModelHelper.getCorrectArrayValueFromJson(json, "s_hashtags");
        int hashtagsLength = hashtagsList.length();
        for (int i = 0; i < hashtagsLength; i++) {
            String hashtag = hashtagsList.getString(i);
            this.hashtags.add(hashtag);
        }

        // Keep the longest description
        JSONArray descriptionsArray = ModelHelper.getCorrectArrayValueFromJson(json, "s_descriptions");
        int descriptionsLength = descriptionsArray.length();
        int bestLength = 0;
        for (int i=0; i<descriptionsLength; i++) {
            JSONObject description = descriptionsArray.getJSONObject(i);
            // The length arrives as a string and is parsed as an int; a non-numeric value throws
            // NumberFormatException, which is not a JSONException.
            int length = Integer.parseInt(description.getString("length"));
            String text = description.getString("text");
            // The strict comparison keeps the first of equal lengths: lengths 120, 300, 300 pick
            // the second entry and leave bestLength at 300.
            if (length > bestLength) {
                seriesDescription = text;
                bestLength = length;
            }
        }
    }
}

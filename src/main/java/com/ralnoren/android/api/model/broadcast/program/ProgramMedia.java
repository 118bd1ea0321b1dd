/*
 * Reads one image entry from JSON using the public key constants. The type string becomes a
 * MediaType, the URL is passed through ModelHelper.correctHttpToHttps, and the credit and sort
 * order stay as raw strings.
 */
package com.ralnoren.android.api.model.broadcast.program;

import com.ralnoren.android.api.model.ModelHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgramMedia implements Serializable
{
    public static final String MEDIA_TYPE = "type";
    public static final String MEDIA_URL = "url";
    public static final String MEDIA_CREDIT = "credit";
    public static final String MEDIA_ORDER = "sort_order";

    public MediaType mediaType;
    public String mediaUrl;
    public String mediaCredit;
    public String mediaSortOrder;

    public ProgramMedia(JSONObject programMediaJSON) throws JSONException {
        mediaType = MediaType.fromString(ModelHelper.getCorrectStringValueFromJson(programMediaJSON, MEDIA_TYPE));
        mediaUrl = ModelHelper.getCorrectStringValueFromJson(programMediaJSON, MEDIA_URL);
        // Overwrites the raw URL with the helper's result, so the raw form is not kept.
        mediaUrl = ModelHelper.correctHttpToHttps(mediaUrl);
        mediaCredit = ModelHelper.getCorrectStringValueFromJson(programMediaJSON, MEDIA_CREDIT);
        mediaSortOrder = ModelHelper.getCorrectStringValueFromJson(programMediaJSON, MEDIA_ORDER);
    }

    public enum MediaType{
        NONE,
        POSTER,
        FANART;

        /**
         * Matches the enum constant names while ignoring case, so "poster" gives POSTER and
         * "Fanart" gives FANART; any other text gives NONE.
         */
        public static MediaType fromString(String text)
        {
            MediaType type = NONE;
            if (text.equalsIgnoreCase(POSTER.toString()))
            {
                type = POSTER;
            }
            else if (text.equalsIgnoreCase(FANART.toString()))
            {
                type = FANART;
            }
            return type;
        }
    }
}

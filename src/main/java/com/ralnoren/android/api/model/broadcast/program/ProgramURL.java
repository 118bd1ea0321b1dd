/*
 * Holds one typed link read from JSON; callers can compare type with URL_TYPE_PERMALINK to pick
 * out the permalink entry.
 */
package com.ralnoren.android.api.model.broadcast.program;

import com.ralnoren.android.api.model.ModelHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgramURL implements Serializable {
    public static final String URL_TYPE_PERMALINK = "permalink";

    public String type;
    public String url;

    public ProgramURL(JSONObject programUrlJSON) throws JSONException {
        type = ModelHelper.getCorrectStringValueFromJson(programUrlJSON, "type");
        url = ModelHelper.getCorrectStringValueFromJson(programUrlJSON, "url");
    }
}

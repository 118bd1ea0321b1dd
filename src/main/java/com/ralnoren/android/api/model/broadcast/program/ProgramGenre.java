/*
 * Holds one genre's id and label read from JSON; toString returns the label, so any list or view
 * that prints the object shows the genre title.
 */
package com.ralnoren.android.api.model.broadcast.program;

import com.ralnoren.android.api.model.ModelHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgramGenre implements Serializable {
    public String genreId;
    public String genreTitle;

    public ProgramGenre(JSONObject programGenreJSON) throws JSONException {
        genreId = ModelHelper.getCorrectStringValueFromJson(programGenreJSON, "g_id");
        genreTitle = ModelHelper.getCorrectStringValueFromJson(programGenreJSON, "g_label");
    }

    @Override
    public String toString() {
        return genreTitle;
    }
}

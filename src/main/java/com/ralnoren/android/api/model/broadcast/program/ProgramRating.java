/*
 * Reads one rating entry from JSON. The source string becomes a RatingType, and the overall,
 * critics and audience scores are kept as doubles alongside an id and a link. getRatingScore turns
 * the overall score into display text.
 */
package com.ralnoren.android.api.model.broadcast.program;

import com.ralnoren.android.api.model.ModelHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgramRating implements Serializable {
    public double criticsRating;
    public double audienceRating;
    public String ratingId;
    public String link;
    public double ratingScore;
    public RatingType ratingSource;

    public ProgramRating(JSONObject programRatingJSON) throws JSONException {
        ratingSource = RatingType.fromString(ModelHelper.getCorrectStringValueFromJson(programRatingJSON, "source"));
        ratingScore = ModelHelper.getCorrectDoubleValueFromJson(programRatingJSON, "rating");
        criticsRating = ModelHelper.getCorrectDoubleValueFromJson(programRatingJSON, "critics");
        audienceRating = ModelHelper.getCorrectDoubleValueFromJson(programRatingJSON, "audience");
        ratingId = ModelHelper.getCorrectStringValueFromJson(programRatingJSON, "id");
        link = ModelHelper.getCorrectStringValueFromJson(programRatingJSON, "link");
    }

    public String getRatingScore(){
        // A score of zero or below yields an empty string; otherwise Java's double formatting
        // applies, so 7.5 gives "7.5" and 8 gives "8.0".
        if(ratingScore <= 0){
            return "";
        }

        return ""+ratingScore;
    }

    public enum RatingType{
        NONE,
        PROVIDER,
        IMDB,
        ROTTEN_TOMATOES;

        public static RatingType fromString(String text)
        {
            // Compares against three fixed lowercase strings while ignoring case, so "IMDb" gives
            // IMDB and "rotten_tomatoes" gives ROTTEN_TOMATOES; anything else gives NONE.
            RatingType type = NONE;
            if (text.equalsIgnoreCase("provider"))
            {
                type = PROVIDER;
            }
            else if (text.equalsIgnoreCase("imdb"))
            {
                type = IMDB;
            }
            else if (text.equalsIgnoreCase("rotten_tomatoes"))
            {
                type = ROTTEN_TOMATOES;
            }
            return type;
        }
    }
}

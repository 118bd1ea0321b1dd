/*
 * Turns one program JSON object into a serializable model that holds scalar fields plus lists of
 * channels, people, ratings, genres, URLs, media and hashtags. fromJSONObject creates an empty
 * model and passes it to addDataFromJson, which reads the top-level keys and then the nested
 * sports_info and series_info objects. addDataFromProgramModel then fills only the gaps in this
 * model from a second instance. The lookup helpers and channelNames read the lists afterwards. The
 * constructor must run first, because parsing and merging only append to lists it creates.
 */
package com.ralnoren.android.api.model.broadcast;

import com.ralnoren.android.api.model.ModelHelper;
import com.ralnoren.android.api.model.broadcast.program.ProgramChannel;
import com.ralnoren.android.api.model.broadcast.program.ProgramGenre;
import com.ralnoren.android.api.model.broadcast.program.ProgramMedia;
import com.ralnoren.android.api.model.broadcast.program.ProgramPerson;
import com.ralnoren.android.api.model.broadcast.program.ProgramRating;
import com.ralnoren.android.api.model.broadcast.program.ProgramURL;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializing an instance also serializes every element of its lists, so each element type must be
 * serializable as well for that to succeed.
 */
public class ProgramModel implements Serializable{
    public String programId;
    public String programTitle;
    public String programAlternativeTitle;
    public String programDescriptionIntro;
    public String programDescriptionShort;
    public String programDescriptionLong;
    /**
     * programStart and programEnd hold the JSON values multiplied by 1000, while programDuration
     * keeps the raw JSON value.
     */
    public long programStart;
    public long programEnd;
    public long programDuration;
    public long programGameTime;
    public boolean programIsLive;
    public int programType;
    public boolean programIsNew;

    // series info
    public long programSeriesId;
    public String programSeriesTitle;
    public String programSeriesAlternativeTitle;
    public String programSeriesType;
    public ArrayList<ProgramMedia> programSeriesMedia;

    // for series
    public Boolean programSeriesFollowable;

    // era and season info
    public String programReleaseYear;
    public long programSeasonNumber;
    public long programEpisodesTotal;
    public String programEpisodeTitle;
    public long programEpisodeNumber;

    // data
    public ArrayList<ProgramPerson> actors;
    public ArrayList<ProgramPerson> crew;
    public ArrayList<ProgramRating> ratings;
    public ArrayList<ProgramGenre> genre;
    public ArrayList<ProgramURL> urls;
    public ArrayList<ProgramMedia> media;
    public ArrayList<String> hashtags;
    public ArrayList<ProgramChannel> channels;

    // other data
    public String channelNameOverride;
    public String channelNumberOverride;

    /**
     * Every list starts empty and non-null, because addDataFromJson and addDataFromProgramModel
     * add to the lists without creating them.
     */
    public ProgramModel(){
        actors = new ArrayList<>();
        crew = new ArrayList<>();
        ratings = new ArrayList<>();
        genre = new ArrayList<>();
        urls = new ArrayList<>();
        media = new ArrayList<>();
        hashtags = new ArrayList<>();
        channels = new ArrayList<>();
        programSeriesMedia = new ArrayList<>();
    }

    // UTILITY:
    public static ProgramModel fromJSONObject(JSONObject json) throws JSONException {
        ProgramModel model = new ProgramModel();
        model.addDataFromJson(json);
        return model;
    }

    /**
     * The lists are appended to and never cleared, so calling this twice on one instance
     * duplicates every list entry. Scalar fields that are read unconditionally are overwritten on
     * each call.
     */
    public void addDataFromJson(JSONObject json)  throws JSONException {
        this.programId = ModelHelper.getCorrectStringValueFromJson(json,"p_id");
        this.programTitle = ModelHelper.getCorrectStringValueFromJson(json,"p_title");
        this.programAlternativeTitle = ModelHelper.getCorrectStringValueFromJson(json,"p_title_alt");
        this.programDescriptionIntro = ModelHelper.getCorrectStringValueFromJson(json,"p_intro");

        // Start and end are scaled by 1000, so a p_start of 1700 becomes 1700000. Each of the
        // three is read only when its key is present, so a missing key leaves the earlier value,
        // which is 0 on a fresh model.
        if (json.has("p_start"))
            this.programStart = ModelHelper.getCorrectLongValueFromJson(json,"p_start") *1000;
        if (json.has("p_end"))
            this.programEnd = ModelHelper.getCorrectLongValueFromJson(json,"p_end")*1000;
        if (json.has("p_duration"))
            this.programDuration = ModelHelper.getCorrectLongValueFromJson(json,"p_duration");


        // channels
        if (json.has("p_channels")) {
            JSONArray channels = ModelHelper.getCorrectArrayValueFromJson(json,"p_channels");
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channelJson = channels.getJSONObject(i);
                ProgramChannel channel  = new ProgramChannel(channelJson);
                this.channels.add(channel);
            }
        }


        // descriptions
        String descriptionLong = null;
        // Each entry's numeric "length" decides where its text goes. A length of 4000 sets the
        // long description. A length of 255 always overwrites the short one. Any other length
        // replaces the short text only if there is none yet or the new text has more characters.
        JSONArray programDescriptions = ModelHelper.getCorrectArrayValueFromJson(json,"p_descriptions");
        int len = programDescriptions.length();
        for (int i = 0; i < len; i++)
        {
            JSONObject description = programDescriptions.getJSONObject(i);
            // "length" arrives as a string and is parsed here, so a non-numeric value makes this
            // method throw NumberFormatException.
            int length = Integer.parseInt(description.getString("length"));
            String text = description.getString("text");

            // Order matters. Take an entry of length "500" with 80 characters, then one of length
            // "255" with 200 characters: the short description ends up as the 200-character text.
            // In the reverse order the 200-character text is kept too, because the later
            // 80-character text is shorter.
            if (length == 4000){
                descriptionLong = text;
                this.programDescriptionLong = text;

            } else if (length == 255){
                this.programDescriptionShort = description.getString("text");

            } else if (this.programDescriptionShort == null || text.length()>this.programDescriptionShort.length()) {
                this.programDescriptionShort = text;
            }
        }

        // no short description: cut the long one down
        if (this.programDescriptionShort == null && descriptionLong != null) {
            this.programDescriptionShort = descriptionLong.substring(0, Math.min(252, descriptionLong.length())).trim();
            if (descriptionLong.length() > 252) {
                this.programDescriptionShort = this.programDescriptionShort + "...";
            }
        }

        // program type
        this.programType = ModelHelper.getCorrectIntegerValueFromJson(json,"p_type");

        // crew people
        JSONArray crewJson = ModelHelper.getCorrectArrayValueFromJson(json,"p_crew");
        len = crewJson.length();
        for (int i = 0; i < len; i++) {
            JSONObject crewPerson = crewJson.getJSONObject(i);
            ProgramPerson person = new ProgramPerson(crewPerson);
            crew.add(person);
        }
        // Collections.sort uses ProgramPerson's natural ordering, so the crew list ends up in that
        // order rather than in JSON order; the actors list below is sorted the same way.
        Collections.sort(crew);

        // actors !!
        JSONArray actorsJson = ModelHelper.getCorrectArrayValueFromJson(json,"p_cast");
        len = actorsJson.length();
        for (int i = 0; i < len; i++) {
            JSONObject castPerson = actorsJson.getJSONObject(i);
            ProgramPerson person = new ProgramPerson(castPerson);
            actors.add(person);
        }
        Collections.sort(actors);

        // ratings
        JSONArray ratingsJson = ModelHelper.getCorrectArrayValueFromJson(json,"p_quality_ratings");
        len = ratingsJson.length();
        for (int i = 0; i < len; i++) {
            JSONObject ratingJSON = ratingsJson.getJSONObject(i);
            ProgramRating rating = new ProgramRating(ratingJSON);
            ratings.add(rating);
        }

        // genre
        JSONArray genreJson = ModelHelper.getCorrectArrayValueFromJson(json,"p_genres");
        len = genreJson.length();
        for (int i = 0; i < len; i++) {
            JSONObject genreObject = genreJson.getJSONObject(i);
            ProgramGenre genre = new ProgramGenre(genreObject);
            this.genre.add(genre);
        }


        // URLS :
        JSONArray urlsJSON = ModelHelper.getCorrectArrayValueFromJson(json,"p_urls");
        len = urlsJSON.length();
        for (int i = 0; i < len; i++) {
            JSONObject urlObj = urlsJSON.getJSONObject(i);
            ProgramURL urlModel = new ProgramURL(urlObj);
            this.urls.add(urlModel);
        }

        // HASHTAGS :
        JSONArray tagsJSON = ModelHelper.getCorrectArrayValueFromJson(json,"p_hashtags");
        len = tagsJSON.length();
        for (int i = 0; i < len; i++) {
            String tagString = tagsJSON.getString(i);
            this.hashtags.add(tagString);
        }

        // MEDIA per program
        JSONArray mediaJSON = ModelHelper.getCorrectArrayValueFromJson(json,"p_media");
        len = mediaJSON.length();
        for (int i = 0; i < len; i++) {
            JSONObject mediaObj = mediaJSON.getJSONObject(i);
            ProgramMedia media = new ProgramMedia(mediaObj);
            this.media.add(media);
        }


        // SPORTS INFO
        JSONObject sportsInfo = ModelHelper.getCorrectObjectValueFromJson(json,"sports_info");
        this.programGameTime = ModelHelper.getCorrectLongValueFromJson(sportsInfo, "game_time");


        // SERIES INFO
        JSONObject seriesInfo = ModelHelper.getCorrectObjectValueFromJson(json,"series_info");
        this.programSeriesId = ModelHelper.getCorrectLongValueFromJson(seriesInfo,"s_id");
        this.programSeriesTitle = ModelHelper.getCorrectStringValueFromJson(seriesInfo,"s_title");
        this.programSeriesAlternativeTitle = ModelHelper.getCorrectStringValueFromJson(seriesInfo,"s_title_alternative");
        this.programSeriesType = ModelHelper.getCorrectStringValueFromJson(seriesInfo,"s_type");


        // for series
        this.programSeriesFollowable = ModelHelper.getCorrectBooleanValueFromJson(seriesInfo,"s_followable");



        // seriesInfo media
        JSONArray seriesMediaJSON = ModelHelper.getCorrectArrayValueFromJson(seriesInfo, "s_media");
        len = seriesMediaJSON.length();
        for (int i = 0; i < len; i++) {
            JSONObject seriesMediaObj = seriesMediaJSON.getJSONObject(i);
            ProgramMedia media = new ProgramMedia(seriesMediaObj);
            this.programSeriesMedia.add(media);
        }

        // seriesInfo HASHTAGS :
        JSONArray seriesTagsJSON = ModelHelper.getCorrectArrayValueFromJson(seriesInfo,"s_hashtags");
        len = seriesTagsJSON.length();
        for (int i = 0; i < len; i++) {
            String tagString = seriesTagsJSON.getString(i);
            this.hashtags.add(tagString);
        }

        // era and season info
        this.programReleaseYear = ModelHelper.getCorrectStringValueFromJson(json, "p_release_year");
        this.programSeasonNumber = ModelHelper.getCorrectLongValueFromJson(json, "p_season");
        this.programEpisodeTitle = ModelHelper.getCorrectStringValueFromJson(json,"p_episode_title");
        this.programEpisodeNumber = ModelHelper.getCorrectLongValueFromJson(json, "p_episode");
        this.programEpisodesTotal = ModelHelper.getCorrectLongValueFromJson(json, "p_episodes_in_season");
    }

    /**
     * Copies a value from model only where this instance has nothing: a null or empty string, a 0
     * number, a null Boolean or an empty list. Values already set are never replaced. For example,
     * if this.programTitle is "" and model has "Match", the title becomes "Match", but a season
     * number of 2 stays 2 even if model has 3. List entries are copied by reference, so both
     * models then share the same element objects.
     */
    public void addDataFromProgramModel(ProgramModel model){

        if (this.programId == null || this.programId.length() == 0) {
            this.programId = model.programId;
        }
        if (this.programTitle == null || this.programTitle.length() == 0) {
            this.programTitle = model.programTitle;
        }
        if (this.programAlternativeTitle == null || this.programAlternativeTitle.length() == 0) {
            this.programAlternativeTitle = model.programAlternativeTitle;
        }
        if (this.programDescriptionIntro == null || this.programDescriptionIntro.length() == 0) {
            this.programDescriptionIntro = model.programDescriptionIntro;
        }

        // A stored 0 counts as missing, so a real start of 0 is also replaced by model's value.
        if (this.programStart == 0) {
            this.programStart = model.programStart;
        }

        if (this.programEnd == 0) {
            this.programEnd = model.programEnd;
        }

        if (this.programDuration == 0) {
            this.programDuration = model.programDuration;
        }

        // channels
        if (this.channels == null || this.channels.size() == 0) {
            if (model.channels != null){
                for (ProgramChannel cha : model.channels) {
                    this.channels.add(cha);
                }
            }
        }

        // descriptions
        if (this.programDescriptionShort == null || this.programDescriptionShort.length() == 0) {
            this.programDescriptionShort = model.programDescriptionShort;
        }

        if (this.programDescriptionLong == null || this.programDescriptionLong.length() == 0) {
            this.programDescriptionLong = model.programDescriptionLong;
        }

        // program type
        if (this.programType == 0) {
            this.programType = model.programType;
        }

        // crew people
        if (this.crew == null || this.crew.size() == 0) {
            if (model.crew != null) {
                for (ProgramPerson per : model.crew) {
                    this.crew.add(per);
                }
            }
        }

        // actors !!
        if (this.actors == null || this.actors.size() == 0) {
            if (model.actors != null) {
                for (ProgramPerson per : model.actors) {
                    this.actors.add(per);
                }
            }
        }

        // ratings
        if (this.ratings == null || this.ratings.size() == 0) {
            if (model.ratings != null){
                for (ProgramRating rating : model.ratings) {
                    this.ratings.add(rating);
                }
            }
        }

        // genre
        if (this.genre == null || this.genre.size() == 0) {
            if (model.genre != null){
                for (ProgramGenre genre : model.genre) {
                    this.genre.add(genre);
                }
            }
        }

        // URLS :
        if (this.urls == null || this.urls.size() == 0) {
            if (model.urls != null){
                for (ProgramURL url : model.urls) {
                    this.urls.add(url);
                }
            }
        }

        // HASHTAGS :
        if (this.hashtags == null || this.hashtags.size() == 0) {
            if (model.hashtags != null){
                for (String hash : model.hashtags) {
                    this.hashtags.add(hash);
                }
            }
        }

        // media
        if (this.media == null || this.media.size() == 0) {
            if (model.media != null){
                for (ProgramMedia media : model.media) {
                    this.media.add(media);
                }
            }
        }

        // SERIES INFO


        if (this.programSeriesId == 0) {
            this.programSeriesId = model.programSeriesId;
        }

        if (this.programSeriesTitle == null || this.programSeriesTitle.length() == 0) {
            this.programSeriesTitle = model.programSeriesTitle;
        }

        if (this.programSeriesAlternativeTitle == null || this.programSeriesAlternativeTitle.length() == 0) {
            this.programSeriesAlternativeTitle = model.programSeriesAlternativeTitle;
        }

        if ( this.programSeriesType == null || this.programSeriesType.length() == 0) {
            this.programSeriesType = model.programSeriesType;
        }


        // for series
        if (this.programSeriesFollowable == null) {
            this.programSeriesFollowable = model.programSeriesFollowable;
        }

        // seriesInfo media
        if (this.programSeriesMedia == null || this.programSeriesMedia.size() == 0){
            if (model.programSeriesMedia != null){
                for (ProgramMedia media : model.programSeriesMedia) {
                    this.programSeriesMedia.add(media);
                }
            }
        }


        // era and season info
        if (this.programReleaseYear == null || this.programReleaseYear.length()==0)
            this.programReleaseYear = model.programReleaseYear;

        if (this.programSeasonNumber == 0)
            this.programSeasonNumber = model.programSeasonNumber;

        if (this.programEpisodeTitle == null || this.programEpisodeTitle.length()==0)
            this.programEpisodeTitle = model.programEpisodeTitle;

        if (this.programEpisodeNumber == 0)
            this.programEpisodeNumber = model.programEpisodeNumber;

        if (this.programEpisodesTotal == 0)
            this.programEpisodesTotal = model.programEpisodesTotal;
    }

    /**
     * Returns the first media whose mediaType is the same enum constant as type, or null when none
     * matches, so list order decides ties.
     */
    public ProgramMedia mediaWithType(ProgramMedia.MediaType type){
        for (ProgramMedia med: media){
            if (med.mediaType == type){
                return med;
            }
        }
        return null;
    }

    /**
     * Works like mediaWithType but on ratings: it returns the first rating with the given source,
     * or null.
     */
    public ProgramRating ratingWithSource(ProgramRating.RatingType type){
        for (ProgramRating rat: ratings){
            if (rat.ratingSource == type){
                return rat;
            }
        }
        return null;
    }

    /**
     * Compares types without regard to case and returns the first match, or null when none
     * matches.
     */
    public ProgramURL urlWithType(String type){
        for (ProgramURL novaUrl: urls){
            if (novaUrl.type.equalsIgnoreCase(type)){
                return novaUrl;
            }
        }
        return null;
    }

    /**
     * Builds a display string for the channels. An override name of "News" with number "5" gives
     * "News (5)".
     */
    public String channelNames(){

        if (this.channelNameOverride != null && !this.channelNameOverride.equals("")){
            String res = this.channelNameOverride;

            // The number is left out when it is null, empty or "0", so "News" with "0" gives just
            // "News".
            if (this.channelNumberOverride != null && !this.channelNumberOverride.equals("") && !this.channelNumberOverride.equals("0")){
                res = String.format("%s (%s)",res,this.channelNumberOverride);
            }

            return res;
        }
        else {
            String res = "";
            // Without an override, names are joined with ", ", and each is followed by its first
            // number in parentheses. Channel A with numbers ["3","7"] and channel B with ["0"]
            // give "A (3), B"; an empty channel list gives "".
            for (ProgramChannel programChannel : channels) {
                res +=  (res.length()>0?", ":"")+programChannel.channelName;

                if (programChannel.channelNumbers!=null && !programChannel.channelNumbers.isEmpty()){
                    // Only the first listed number is shown; any further numbers are ignored.
                    String num = programChannel.channelNumbers.get(0);
                    if (num !=null && !num.equals("0"))
                        res +=  " ("+num+")";
                }
            }
            return res;
        }
    }

    /**
     * Two models are equal when they have the same programId and the same programStart, so the
     * same id at a different start time is a different program. A null programId makes a model
     * equal only to itself.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == null)
        {
            return false;
        }
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof ProgramModel))
        {
            return false;
        }

        ProgramModel other = (ProgramModel)o;
        boolean programIdEquals = this.programId != null && this.programId.equals(other.programId);

        return programIdEquals && this.programStart == other.programStart;
    }
}

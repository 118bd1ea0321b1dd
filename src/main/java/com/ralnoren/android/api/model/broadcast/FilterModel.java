/*
 * Parses a JSON array of broadcasts into a list and then narrows that list in place. fromJSONArray
 * builds a Broadcast per element and keeps it only when at least one of its channels survives,
 * because the Broadcast constructor drops channels that are not in the current user's channel
 * selection. The remove and filter methods each mutate the shared broadcasts list through its
 * iterator and only shrink it, so they can be chained in any order. Broadcast also turns its
 * fields into display strings and into a NotificationItem.
 */
package com.ralnoren.android.api.model.broadcast;

import android.text.TextUtils;

import com.ralnoren.android.api.model.ModelHelper;
import com.ralnoren.android.api.model.RowType;
import com.ralnoren.android.api.model.broadcast.program.ProgramChannel;
import com.ralnoren.android.api.model.broadcast.program.ProgramGenre;
import com.ralnoren.android.api.model.broadcast.program.ProgramMedia;
import com.ralnoren.android.api.model.broadcast.program.ProgramRating;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.io.notifications.domain.NotificationItem;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterModel {
    public ArrayList<Broadcast> broadcasts = new ArrayList<Broadcast>();

    public static FilterModel fromJSONArray(JSONArray json) throws JSONException {
        FilterModel model = new FilterModel();

        // getJSONObject throws if an element is not an object, which aborts the whole parse.
        for (int i=0; (i < json.length()); i++) {
            // Building a Broadcast reads the user from ApiUserFacade, so a user with a channel
            // selection must be available before parsing.
            Broadcast broadcast = new Broadcast(json.getJSONObject(i));

            // Only include broadcast if there are any channels
            if (broadcast.channels.isEmpty() == false) {
                model.broadcasts.add(broadcast);
            }
        }

        return model;
    }


    /* Remove broadcasts/events which happened before 'now'. */
    public void removeEndedBroadcasts() {
        // Iterator.remove lets items be dropped while looping without a
        // ConcurrentModificationException.
        Iterator<Broadcast> iter = broadcasts.iterator();
        while (iter.hasNext()) {
            Broadcast broadcast = iter.next();
            // programEnd is in milliseconds, matching System.currentTimeMillis; a broadcast ending
            // exactly now is kept, and the clock is read again for each item.
            if (broadcast.programEnd < System.currentTimeMillis()) {
                iter.remove();
            }
        }
    }

    /** Remove non-live broadcasts or non-sports events from array. */
    public void filterLiveSportsEvents() {
        Iterator<Broadcast> iter = broadcasts.iterator();
        while (iter.hasNext()) {
            Broadcast broadcast = iter.next();
            // An item is kept only when it is live and its format is exactly "Sports event".
            if (broadcast.programIsLive == false || broadcast.isSportsEvent() == false) {
                iter.remove();
            }
        }
    }

    /** Remove non-new episodes from array. */
    public void filterNewEpisodes() {
        Iterator<Broadcast> iter = broadcasts.iterator();
        while (iter.hasNext()) {
            Broadcast broadcast = iter.next();
            if (broadcast.programIsNew == false) {
                iter.remove();
            }
        }
    }

    /**
     * One broadcast entry; the no-argument constructor leaves every field at its default, with
     * empty lists and rowType NORMAL_ROW.
     */
    public static class Broadcast {

        public String programId;
        public String programTitle;
        public String programEpisodeTitle;
        public long programStart;
        public long programEnd;
        public boolean programIsLive;
        public boolean programIsNew;
        public long programEpisodeNumber;
        public long programEpisodesTotal;
        public long programEpisodeSeason;
        public String format;
        public RowType rowType = RowType.NORMAL_ROW;

        public ArrayList<String> hashtags = new ArrayList<String>();
        public ArrayList<ProgramGenre> genres = new ArrayList<ProgramGenre>();
        public ArrayList<ProgramChannel> channels = new ArrayList<ProgramChannel>();
        public ArrayList<ProgramRating> rating = new ArrayList<ProgramRating>();
        public ArrayList<ProgramMedia> media = new ArrayList<ProgramMedia>();

        public Broadcast() {

        }

        public Broadcast(JSONObject json) throws JSONException {
            programId = ModelHelper.getCorrectStringValueFromJson(json, "p_id");
            programTitle = ModelHelper.getCorrectStringValueFromJson(json, "p_title");
            programEpisodeTitle = ModelHelper.getCorrectStringValueFromJson(json, "p_episode_title");
            // Start and end arrive in seconds and are stored in milliseconds, e.g. 1000 becomes
            // 1000000; unlike the other keys they are required, so a missing or non-numeric value
            // throws JSONException.
            programStart = json.getLong("p_start") * 1000L;
            programEnd = json.getLong("p_end") * 1000L;
            // Missing live or new flags read as false, and missing episode numbers read as 0.
            programIsLive = ModelHelper.getCorrectBooleanValueFromJson(json, "p_live");
            programIsNew = ModelHelper.getCorrectBooleanValueFromJson(json, "p_new");
            programEpisodeNumber = ModelHelper.getCorrectLongValueFromJson(json, "p_episode");
            programEpisodesTotal = ModelHelper.getCorrectLongValueFromJson(json, "p_episodes_in_season");
            programEpisodeSeason = ModelHelper.getCorrectLongValueFromJson(json, "p_season");
            format = ModelHelper.getCorrectStringValueFromJson(json, "p_format");

            // An absent array key yields an empty array, so each loop below then runs zero times.
            JSONArray channelArray = ModelHelper.getCorrectArrayValueFromJson(json, "p_channels");
            for (int i = 0; i < channelArray.length(); i++) {
                JSONObject obj = channelArray.getJSONObject(i);
                ProgramChannel channel = new ProgramChannel(obj);

                // Only channels whose id is in the user's channel selection are kept; an empty
                // result is what makes fromJSONArray skip this broadcast.
                if (ApiUserFacade.getInstance().getUser().getChannelSelection().contains(channel.channelId)) {
                    this.channels.add(channel);
                }
            }

            JSONArray hashArray = ModelHelper.getCorrectArrayValueFromJson(json, "s_hashtags");
            for (int i = 0; i < hashArray.length(); i++) {
                String tag = hashArray.getString(i);

                hashtags.add(tag);
            }

            JSONArray genreArray = ModelHelper.getCorrectArrayValueFromJson(json, "p_genres");
            for (int i=0; i < genreArray.length(); i++) {
                JSONObject obj = genreArray.getJSONObject(i);

                ProgramGenre genre = new ProgramGenre(obj);
                genres.add(genre);
            }

            JSONArray ratingArray = ModelHelper.getCorrectArrayValueFromJson(json, "p_quality_ratings");
            for (int i=0; i < ratingArray.length(); i++) {
                JSONObject obj = ratingArray.getJSONObject(i);

                ProgramRating r = new ProgramRating(obj);
                rating.add(r);
            }

            JSONArray mediaArray = ModelHelper.getCorrectArrayValueFromJson(json, "p_media");
            for (int i=0; i < mediaArray.length(); i++) {
                JSONObject obj = mediaArray.getJSONObject(i);

                ProgramMedia m = new ProgramMedia(obj);
                media.add(m);
            }
        }

        /**
         * Returns the name of the first kept channel, or "-" when none remain.
         */
        public String getChannels() {
            if (channels.isEmpty()) {
                return "-";
            } else {
                return channels.get(0).channelName;
            }
        }

        /**
         * Exact, case-sensitive comparison; a null format is never a sports event.
         */
        public boolean isSportsEvent() {
            return (format != null && format.equals("Sports event"));
        }

        /**
         * Returns the first media item of the given type, or null if there is none.
         */
        public ProgramMedia getMediaByType(ProgramMedia.MediaType type) {
            for (ProgramMedia m : media) {
                if (m.mediaType == type) {
                    return m;
                }
            }

            return null;
        }

        /**
         * Returns the first rating from the given source, or null if there is none.
         */
        public ProgramRating getRatingBySource(ProgramRating.RatingType type) {
            for (ProgramRating rat : rating) {
                if (rat.ratingSource == type) {
                    return rat;
                }
            }

            return null;
        }

        /**
         * Builds a reminder five minutes before start, copying times, title and id; channel
         * details come from the first kept channel only, and are not set when no channel remains.
         */
        public NotificationItem getNotificationItem(int type) {
            NotificationItem item = new NotificationItem();

            item.minutesToNotifyBeforeStart = 5;
            item.timeOfProgramStart = this.programStart;
            item.timeOfProgramEnd = this.programEnd;
            item.title = this.programTitle;
            item.type = type;
            item.programId = this.programId;

            if (this.channels.size() > 0) {
                ProgramChannel channel = this.channels.get(0);
                item.channel = channel.channelName;

                // Channel numbers are appended in parentheses, e.g. name "News" with numbers 1 and
                // 101 gives "News (1, 101)"; with no numbers the bare name stays.
                String channelNumbersString = TextUtils.join(", ", channel.channelNumbers);
                if (! channelNumbersString.equals("")) {
                    item.channel = String.format("%s (%s)", item.channel, channelNumbersString);
                }

                item.channelId = channel.channelId;

                // Without its own icon id, the channel id is used as the icon id.
                if (channel.channelIconId != null) {
                    item.channelIconId = channel.channelIconId;

                } else {
                    item.channelIconId = channel.channelId;
                }
            }

            return item;
        }

        public String genreNames() {
            // Joins each genre's toString with ", ", lower-cases the whole text and capitalises
            // the first letter, e.g. "DRAMA" and "Comedy" give "Drama, comedy"; no genres give an
            // empty string.
            String genresString = TextUtils.join(", ", this.genres);

            if (genresString != null && !genresString.equals("")) {
                String lowerGenresString = genresString.toLowerCase();
                return lowerGenresString.substring(0, 1).toUpperCase() + lowerGenresString.substring(1);
            } else {
                return "";
            }
        }
    }
}

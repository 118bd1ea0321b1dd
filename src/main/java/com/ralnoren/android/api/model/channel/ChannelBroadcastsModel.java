/*
 * Parses a channel's broadcasts response into one channel header plus a list of Broadcast entries,
 * each carrying its own copy of the channel's id, icon id, name and number. fromJSONObject reads
 * the channel keys first and derives the icon id. It then walks the broadcasts array, picking a
 * short description, turning second timestamps into milliseconds and collecting optional fanart,
 * IMDb rating and hashtags. A Broadcast can then build a NotificationItem for itself and report
 * whether it is airing or over by the device clock. OverviewModel reuses the key constants
 * declared here.
 */
package com.ralnoren.android.api.model.channel;

import com.ralnoren.android.api.model.ModelHelper;
import com.ralnoren.android.api.model.RowType;
import com.ralnoren.android.io.notifications.domain.NotificationItem;
import com.ralnoren.android.util.TimeHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for a channel broadcasts response
 */
public class ChannelBroadcastsModel {

    /**
     * CHANNEL_NUMBER is a single c_number string here, unlike the c_numbers array that Channel and
     * OverviewModel read.
     */
    public static final String CHANNEL_ID = "c_id";
    public static final String CHANNEL_NAME = "c_name";
    public static final String CHANNEL_CALLSIGN = "c_callsign";
    public static final String CHANNEL_NUMBER = "c_number";
    public static final String CHANNEL_ICON_ID = "c_icon_id";
    public static final String BROADCASTS = "broadcasts";

    public static final String PROGRAM_ID = "p_id";
    public static final String PROGRAM_TITLE = "p_title";
    public static final String PROGRAM_INTRO = "p_intro";
    /**
     * Descriptions arrive as an array of objects, each with a declared length and a text.
     */
    public static final String PROGRAM_DESCRIPTIONS = "p_descriptions";
    public static final String PROGRAM_DESCRIPTION_LENGTH = "length";
    public static final String PROGRAM_DESCRIPTION_TEXT = "text";
    public static final String PROGRAM_START = "p_start";
    public static final String PROGRAM_END = "p_end";
    public static final String PROGRAM_DURATION = "p_duration";
    public static final String PROGRAM_TYPE = "p_type";
    public static final String PROGRAM_LIVE = "p_live";
    public static final String PROGRAM_NEW = "p_new";
    public static final String PROGRAM_SEASON_NUMBER = "p_season";
    public static final String PROGRAM_EPISODE_NUMBER = "p_episode";
    public static final String PROGRAM_EPISODE_TITLE = "p_episode_title";
    public static final String PROGRAM_EPISODE_TOTAL = "p_episodes_in_season";
    public static final String SERIES_INFO = "series_info";
    public static final String SERIES_HASHTAGS = "s_hashtags";


    /**
     * Boxed so absent values stay null; fromJSONObject fills channelIconId from channelId when no
     * icon id is present.
     */
    public Integer channelId;
    public Integer channelIconId;
    public String channelName;
    public String channelCallsign;
    public String channelNumber;

    public ArrayList<Broadcast> broadcasts = new ArrayList<>();


    /**
     * A missing required key (c_id, c_name, broadcasts, or p_id, p_title, p_descriptions, p_start,
     * p_end, p_duration, p_type or p_live in any broadcast) throws JSONException, and non-numeric
     * text in a parsed field throws NumberFormatException, so no partial model is returned.
     */
    public static ChannelBroadcastsModel fromJSONObject(JSONObject object) throws JSONException {
        ChannelBroadcastsModel model = new ChannelBroadcastsModel();

        // org.json's getString throws for a missing key rather than returning null, so a missing
        // c_id aborts the whole parse.
        String idStr = object.getString(CHANNEL_ID);
        if (idStr != null) {
            model.channelId = Integer.parseInt(idStr);
        }

        // Only a non-null icon id string is parsed; otherwise channelIconId stays null for the
        // fallback below.
        String iconId = ModelHelper.getCorrectStringValueFromJson(object, CHANNEL_ICON_ID);
        if (iconId != null) {
            model.channelIconId = Integer.parseInt(iconId);
        }
        model.channelName = object.getString(CHANNEL_NAME);
        model.channelCallsign = ModelHelper.getCorrectStringValueFromJson(object, CHANNEL_CALLSIGN);
        model.channelNumber = ModelHelper.getCorrectStringValueFromJson(object, CHANNEL_NUMBER);

        // If the icon id does not exist, use the channel id instead.
        if (model.channelIconId == null) {
            model.channelIconId = model.channelId;
        }

        // The channel fields must be set before this loop, because each Broadcast copies them when
        // it is built and does not see later changes to the model.
        JSONArray broadcasts = object.getJSONArray(BROADCASTS);
        int broadcastsLen = broadcasts.length();
        for (int i = 0; i < broadcastsLen; ++i) {
            JSONObject broadcast = broadcasts.getJSONObject(i);
            Broadcast b = new Broadcast();

            b.channelId = model.channelId;
            b.channelIconId = model.channelIconId;
            b.channelName = model.channelName;
            b.channelNumber = model.channelNumber;

            b.programId = broadcast.getString(PROGRAM_ID);
            b.programTitle = broadcast.getString(PROGRAM_TITLE);
            b.programDescriptionIntro = ModelHelper.getCorrectStringValueFromJson(broadcast, PROGRAM_INTRO);
            JSONArray descriptions = broadcast.getJSONArray(PROGRAM_DESCRIPTIONS);
            int descriptionsLen = descriptions.length();

            //Description lengths, 255 perfect for tiny description, 4000 for corresponding longer description
            String descriptionLong = null;

            // A length-255 entry wins at once; a length-4000 entry is kept as the long text, the
            // last one winning; any other length replaces the short text only when its text is
            // longer. Example: texts of 50 and 120 characters declared as 80 and 160, then a 4000
            // entry, leave the 120-character text as short and the long text unused.
            for (int u = 0; u < descriptionsLen; ++u) {
                JSONObject description = descriptions.getJSONObject(u);
                int descriptionLen = Integer.parseInt(description.getString(PROGRAM_DESCRIPTION_LENGTH));
                String descriptionText = description.getString(PROGRAM_DESCRIPTION_TEXT);

                // The break means entries after a length-255 one, including any 4000 one, are not
                // read.
                if (descriptionLen == 255) {
                    b.programDescriptionShort = description.getString(PROGRAM_DESCRIPTION_TEXT);
                    break;
                } else if (descriptionLen == 4000) {
                    descriptionLong = descriptionText;
                } else {
                    // Compares the actual text lengths, not the declared length values.
                    if (b.programDescriptionShort == null || descriptionText.length() > b.programDescriptionShort.length()) {
                        b.programDescriptionShort = descriptionText;
                    }
                }
            }

            //If no short description was found, trim the long description to the short description format
            if (b.programDescriptionShort == null && descriptionLong != null) {
                // Example: a 600-character long text is cut to its first 255 characters and then
                // trimmed, so the result may be shorter than 255; a 100-character one is only
                // trimmed.
                b.programDescriptionShort = descriptionLong.substring(0, Math.min(255, descriptionLong.length())).trim();
            }

            b.programSeasonNumber = ModelHelper.getCorrectStringValueFromJson(broadcast, PROGRAM_SEASON_NUMBER);
            b.programEpisodeTitle = ModelHelper.getCorrectStringValueFromJson(broadcast, PROGRAM_EPISODE_TITLE);
            b.programEpisodeNumber = ModelHelper.getCorrectStringValueFromJson(broadcast, PROGRAM_EPISODE_NUMBER);
            b.programEpisodesTotal = ModelHelper.getCorrectStringValueFromJson(broadcast, PROGRAM_EPISODE_TOTAL);
            // Times arrive as epoch seconds in strings; the millisecond copies feed display
            // formatting, notifications and the airing checks. Example: "1500000000" gives
            // 1500000000000 ms.
            b.programStartTimeInS = Long.parseLong(broadcast.getString(PROGRAM_START));
            b.programStartTimeInMs = b.programStartTimeInS * 1000;
            b.programStartTimeForDisplay = TimeHelper.format(b.programStartTimeInMs, TimeHelper.Format.ONLY_TIME);
            b.programEndTimeInS = Long.parseLong(broadcast.getString(PROGRAM_END));
            b.programEndTimeInMs = b.programEndTimeInS * 1000;
            // The duration is taken as sent and is not checked against end minus start.
            b.programDurationInMinutes = Integer.parseInt(broadcast.getString(PROGRAM_DURATION));
            b.programType = Integer.parseInt(broadcast.getString(PROGRAM_TYPE));
            // Only the text 1, in any case, counts as live, and a missing p_live throws, unlike
            // p_new below.
            b.isLive = broadcast.getString(PROGRAM_LIVE).equalsIgnoreCase("1");

            // optString returns an empty string for a missing key, so a missing p_new means false
            // instead of an exception.
            String isNew = broadcast.optString(PROGRAM_NEW);
            b.isNew = isNew != null && isNew.equalsIgnoreCase("1");

            // Every media entry is scanned; with several fanart entries the last URL is kept, and
            // imageUrl stays null when there is none.
            JSONArray media = broadcast.optJSONArray("p_media");
            if (media != null) {
                for (int j=0; j<media.length(); j++) {
                    JSONObject image = media.getJSONObject(j);
                    String type = image.optString("type");
                    if (type != null && type.equals("fanart")) {
                        b.imageUrl = image.optString("url");
                    }
                }
            }

            // Only an entry whose source is imdb sets imdbRating; optDouble yields NaN for a
            // missing or non-numeric rating, so the field can be NaN rather than null, and a later
            // imdb entry overwrites an earlier one.
            JSONArray qualityRatings = broadcast.optJSONArray("p_quality_ratings");
            if (qualityRatings != null) {
                for (int j=0; j<qualityRatings.length(); j++){
                    JSONObject obj = qualityRatings.getJSONObject(j);
                    String source = obj.optString("source");
                    if (source != null && source.equals("imdb")) {
                        try {
                            b.imdbRating = obj.optDouble("rating");
                        } catch (Exception e) {}
                    }
                }
            }

            //Series info
            JSONObject seriesInfo = broadcast.optJSONObject(SERIES_INFO);

            // Hashtags go into the list created with the Broadcast, so it is empty, not null, when
            // series_info or s_hashtags is absent.
            if(seriesInfo != null) {
                JSONArray hashtagsArray = seriesInfo.optJSONArray(SERIES_HASHTAGS);
                if(hashtagsArray != null) {
                    for(int j=0; j<hashtagsArray.length(); j++){
                        b.hashtags.add(hashtagsArray.getString(j));
                    }
                }
            }

            model.broadcasts.add(b);
        }

        return model;
    }

    /**
     * Program model class
     */
    public static class Broadcast {

        /**
         * Builds a reminder 5 minutes before start. A non-empty channel number is appended to the
         * label, e.g. name News and number 12 give "News (12)"; a null or empty number leaves the
         * name alone.
         */
        public NotificationItem getNotificationItem() {
            NotificationItem item = new NotificationItem();
            item.minutesToNotifyBeforeStart = 5;
            item.timeOfProgramStart = programStartTimeInMs;
            item.timeOfProgramEnd = programEndTimeInMs;
            item.title = programTitle;
            item.type = programType;
            item.programId = programId;

            item.channel = channelName;
            if (channelNumber != null && !channelNumber.equals("")) {
                item.channel = String.format("%s (%s)", item.channel, channelNumber);
            }

            item.channelId = channelId;
            if (channelIconId != null) {
                item.channelIconId = channelIconId;
            } else {
                item.channelIconId = channelId; // null fallback
            }

            return item;
        }

        /**
         * Airing means start <= now < end. Example: start 1000 and end 2000 ms: now 1000 is
         * airing, now 2000 is not, and hasBroadcastEnded is still false at 2000 because it needs
         * end < now.
         */
        public boolean isBroadcastAiringNow() {
            long currentTimeInMs = System.currentTimeMillis();
            return !(programStartTimeInMs > currentTimeInMs || programEndTimeInMs <= currentTimeInMs);
        }

        public boolean hasBroadcastEnded() {
            long currentTimeInMs = System.currentTimeMillis();
            return programEndTimeInMs < currentTimeInMs;
        }

        /**
         * Set per broadcast by fromJSONObject from the channel header.
         */
        public Integer channelId;
        public Integer channelIconId;
        public String channelName;
        public String channelNumber;
        public String programId;
        public String programTitle;
        public String programDescriptionIntro;
        public String programDescriptionShort;
        public String programSeasonNumber;
        public String programEpisodeTitle;
        public String programEpisodeNumber;
        public String programEpisodesTotal;
        /**
         * The millisecond fields hold the second values times 1000.
         */
        public long programStartTimeInS;
        public long programStartTimeInMs;
        public long programEndTimeInS;
        public long programEndTimeInMs;
        public int programDurationInMinutes;
        public String programStartTimeForDisplay;
        public int programType;
        public boolean isLive;
        public boolean isNew;
        public String imageUrl;

        /**
         * fromJSONObject leaves this at NORMAL_ROW.
         */
        public RowType rowType = RowType.NORMAL_ROW;

        /**
         * Boxed: null when no imdb entry was seen, NaN when one had no usable rating.
         */
        public Double imdbRating;
        public ArrayList<String> hashtags = new ArrayList<>();
    }
}

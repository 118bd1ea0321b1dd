/*
 * Gson maps one watchlist entry from the server's p_ and channel keys, and getNotificationItem
 * converts it into a NotificationItem for a reminder.
 */
package com.ralnoren.android.api.user.model;

import com.google.gson.annotations.SerializedName;
import com.ralnoren.android.io.notifications.domain.NotificationItem;

import java.util.List;

public class Watchlist {

    @SerializedName("channels")
    public List<Integer> channelIds;

    @SerializedName("p_id")
    public String programId;

    @SerializedName("p_season")
    public int season;

    @SerializedName("p_episode")
    public int episode;

    /**
     * Start and end are in seconds; getNotificationItem multiplies them by 1000.
     */
    @SerializedName("p_start")
    public long startTime;

    @SerializedName("p_end")
    public long endTime;

    @SerializedName("p_live")
    public int isLive;

    @SerializedName("p_type")
    public int type;

    @SerializedName("p_title")
    public String title;

    @SerializedName("p_meta")
    public String secondaryInfo;

    @SerializedName("p_new")
    public int isNew;

    @SerializedName("notify")
    public int notify;

    public NotificationItem getNotificationItem() {
        NotificationItem item = new NotificationItem();
        // The reminder lead is fixed at 5 minutes; times become milliseconds, so a startTime of
        // 100 becomes 100000.
        item.minutesToNotifyBeforeStart = 5;
        item.timeOfProgramStart = startTime * 1000;
        item.timeOfProgramEnd = endTime * 1000;
        item.title = title;
        item.type = type;
        item.programId = programId;
        return item;
    }
}

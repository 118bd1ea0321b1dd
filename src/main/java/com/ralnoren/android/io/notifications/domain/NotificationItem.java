package com.ralnoren.android.io.notifications.domain;

/**
 * A reminder for one program: what NotificationsHelper schedules and NotificationDao stores.
 * The channel ids are Integer since a program may come without them.
 */
public class NotificationItem {
    public int alertId;
    public String programId;
    public String title;
    public String channel;
    public Integer channelId;
    public Integer channelIconId;
    public long timeOfProgramStart;
    public long timeOfProgramEnd;
    public long timeOfAlert;
    public int type;
    public int minutesToNotifyBeforeStart;

    /**
     * Every field is set by the caller. Unset numbers stay 0, and the Integer and String fields
     * stay null.
     */
    public NotificationItem() {
    }
}

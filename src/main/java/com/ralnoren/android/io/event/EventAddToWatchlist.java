/*
 * Handles a watchlist-add link whose components carry a program id, title, channel id, channel
 * name, and start and end times in seconds. The constructor parses these into a NotificationItem.
 * executeWithContext then toggles: if a reminder already exists for that program and start time,
 * it removes the local notifications and the watchlist entry. Otherwise it shows the reminders
 * dialog and adds the program to the watchlist when the dialog's listener fires.
 */
package com.ralnoren.android.io.event;

import android.view.View;

import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.io.notifications.NotificationsHelper;
import com.ralnoren.android.io.notifications.domain.NotificationItem;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.util.AnalyticsHelper;
import com.ralnoren.android.util.Logger;
import com.ralnoren.android.util.TimeHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class EventAddToWatchlist extends Event {

    /**
     * Stays null when any of the six values is missing or empty, which makes executeWithContext do
     * nothing.
     */
    private NotificationItem notificationItem;

    public EventAddToWatchlist(String[] urlComponents) {
        super(urlComponents);
    }

    /**
     * Lets you know if the URL string components can be read as an event of this type.
     */
    public static boolean canReadUrlComponents(String[] urlComponents) {
        // Expects watchlist and add followed by six values, so at least eight components; any
        // extra components are ignored.
        return urlComponents != null && urlComponents.length >= 8 && urlComponents[0].equals("watchlist") && urlComponents[1].equals("add");
    }

    @Override
    public void readUrlComponents(String[] urlComponents) {

        if (urlComponents != null && urlComponents.length >= 8) {

            // Indexes 0 and 1 hold the watchlist and add keywords that canReadUrlComponents
            // checks.
            String programId = urlComponents[2];
            String title = urlComponents[3];
            String channelId = urlComponents[4];
            String channelName = urlComponents[5];
            String timeStart = urlComponents[6];
            String timeEnd = urlComponents[7];

            if (programId != null && programId.length() > 0
                    && title != null && title.length() > 0
                    && channelId != null && channelId.length() > 0
                    && channelName != null && channelName.length() > 0
                    && timeStart != null && timeStart.length() > 0
                    && timeEnd != null && timeEnd.length() > 0) {

                // Program
                notificationItem = new NotificationItem();
                notificationItem.programId = programId;
                try {
                    // The title and channel name arrive URL-encoded, so "Late+Show" or
                    // "Late%20Show" becomes "Late Show"; if decoding fails, the field stays null.
                    notificationItem.title = URLDecoder.decode(title, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.e("EventAddToWatchlist :: readUrlComponents :: Could not read program title.", e);
                }

                // Channel
                notificationItem.channelId = Integer.parseInt(channelId);
                try {
                    notificationItem.channel = URLDecoder.decode(channelName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.e("EventAddToWatchlist :: readUrlComponents :: Could not read channel.", e);
                }

                // Time
                notificationItem.timeOfProgramStart = Long.parseLong(timeStart) * 1000;
                // Times arrive in seconds and are stored in milliseconds, so 3600 becomes
                // 3,600,000. A non-numeric time or channel id throws NumberFormatException out of
                // the constructor.
                notificationItem.timeOfProgramEnd = Long.parseLong(timeEnd) * 1000;
            }

        }
    }

    @Override
    public void executeWithContext(final AbstractBaseFragment fragment) {

        // Bails out when the fragment is detached or the link did not parse.
        if (fragment == null || !fragment.isAdded() || fragment.getActivity() == null || notificationItem == null) {
            return;
        }

        // Uses the same program id and millisecond start time that NotificationDao stores, so
        // opening the link again for a saved reminder removes it instead of adding another.
        if (NotificationsHelper.broadcastHasAlert(fragment.getActivity().getApplicationContext(), notificationItem.programId, notificationItem.timeOfProgramStart)) {
            NotificationsHelper.removeNotifications(fragment.getActivity().getApplicationContext(), notificationItem);
            // The watchlist API takes seconds, hence the division back from milliseconds.
            ApiUserFacade.getInstance().user.removeFromWatchlist(notificationItem.programId, notificationItem.timeOfProgramStart / 1000);
            return;
        }

        NotificationsHelper.showRemindersDialog(fragment.getActivity(), notificationItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again because the fragment may have been detached while the dialog was
                // open.
                if (fragment.isAdded() && fragment.getActivity() != null && notificationItem != null) {
                    AnalyticsHelper.trackEvent(fragment.getActivity().getApplicationContext(), "UserAddedToReminders", "Event", String.format("%s (%s)", notificationItem.title, notificationItem.programId), null);
                    // The alert time is the start minus minutesToNotifyBeforeStart minutes, sent
                    // in seconds. Taking MIN_IN_MS as a minute in milliseconds, a start of
                    // 3,600,000 with 10 minutes gives (3,600,000 − 600,000) / 1000 = 3000.
                    ApiUserFacade.getInstance().user.addToWatchlist(notificationItem.programId, notificationItem.timeOfProgramStart / 1000, (notificationItem.timeOfProgramStart - notificationItem.minutesToNotifyBeforeStart * TimeHelper.MIN_IN_MS) / 1000, ApiUserFacade.getInstance().getUser().getCurrentDeviceId(), notificationItem.channelId);
                }
            }
        });
    }
}

/*
 * Handles "watchlist/remove/[programId]/[programStart]" paths. readUrlComponents builds a
 * NotificationItem from the id and the start; the start arrives in seconds and is kept in
 * milliseconds. executeWithContext uses that item to cancel the reminder alarms and stored row
 * through NotificationsHelper.removeNotifications. It then asks the user API to drop the program
 * from the watchlist, with the start turned back into seconds.
 */
package com.ralnoren.android.io.event;

import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.io.notifications.NotificationsHelper;
import com.ralnoren.android.io.notifications.domain.NotificationItem;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;

public class EventRemoveFromWatchlist extends Event {

  private NotificationItem notificationItem;

  public EventRemoveFromWatchlist(String[] urlComponents) {
    super(urlComponents);
  }

  public static boolean canReadUrlComponents(String[] urlComponents) {
    // Example:
    // watchlist/remove/[programId]/[programStart]
    return null != urlComponents
        && urlComponents.length >= 4
        && urlComponents[0].equals("watchlist")
        && urlComponents[1].equals("remove");
  }

  @Override public void executeWithContext(AbstractBaseFragment fragment) {
    if (null == fragment || !fragment.isAdded() || null == fragment.getActivity()) {
      return;
    }

    // Stays null when the path had fewer than four parts or an empty id or start, so nothing is
    // removed.
    if (null == notificationItem) {
      return;
    }

    // Remove alarm
    NotificationsHelper.removeNotifications(
        fragment.getActivity().getApplicationContext(),
        notificationItem
    );

    // Remove from watchlist
    ApiUserFacade
        .getInstance()
        .user
        .removeFromWatchlist(
            notificationItem.programId,
            notificationItem.timeOfProgramStart / 1000
        );
  }

  @Override public void readUrlComponents(String[] urlComponents) {
    if (null == urlComponents) {
      return;
    }
    if (urlComponents.length < 4) {
      return;
    }

    String programId = urlComponents[2];
    String programStart = urlComponents[3];

    if (null == programId || programId.length() <= 0) {
      return;
    }
    if (null == programStart || programStart.length() <= 0) {
      return;
    }

    notificationItem = new NotificationItem();
    notificationItem.programId = programId;
    // Example: start "1500" becomes 1500000 ms here and is divided back to 1500 for the watchlist
    // call. A non-numeric start throws NumberFormatException.
    notificationItem.timeOfProgramStart = Long.parseLong(programStart)*1000;
  }
}

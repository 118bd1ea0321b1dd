/*
 * Handles "unfollow/[seriesId]" paths. readUrlComponents parses the second part into seriesId, and
 * executeWithContext asks the user API to remove that series from the followed ones. The call is
 * skipped when no id was read or the fragment has no activity.
 */
package com.ralnoren.android.io.event;

import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;

public class EventUnfollow extends Event {

  private Long seriesId;

  public EventUnfollow(String[] urlComponents) {
    super(urlComponents);
  }

  public static boolean canReadUrlComponents(String[] urlComponents) {
    // Example:
    // unfollow/[seriesId]
    return null != urlComponents
        && urlComponents.length >= 2
        && urlComponents[0].equals("unfollow");
  }

  @Override public void executeWithContext(AbstractBaseFragment fragment) {
    if (null == fragment || null == fragment.getActivity()) {
      return;
    }

    if (null == seriesId) {
      return;
    }

    ApiUserFacade
        .getInstance()
        .user
        .removeSeriesFromFollowed(seriesId);
  }

  @Override public void readUrlComponents(String[] urlComponents) {
    if (null != urlComponents && urlComponents.length >= 2) {
      // A non-numeric id makes parseLong throw NumberFormatException.
      seriesId = Long.parseLong(urlComponents[1]);
    }
  }
}

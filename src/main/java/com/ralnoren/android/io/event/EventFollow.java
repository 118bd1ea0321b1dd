/*
 * Follows the series whose numeric id is the second link component, through the user API with
 * FollowMode.NEW_OFF.
 */
package com.ralnoren.android.io.event;

import com.ralnoren.android.api.model.FollowMode;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;

public class EventFollow extends Event {

    /**
     * Boxed so that null marks a link that was not parsed; a non-numeric id throws
     * NumberFormatException from the constructor instead.
     */
    private Long seriesId;

    public EventFollow(String[] urlComponents) {
        super(urlComponents);
    }

    /**
     * Lets you know if the URL string components can be read as an event of this type.
     */
    public static boolean canReadUrlComponents(String[] urlComponents) {
        return urlComponents != null && urlComponents.length >= 2 && urlComponents[0].equals("follow");
    }

    @Override
    public void readUrlComponents(String[] urlComponents) {
        if (urlComponents != null && urlComponents.length >= 2) {
            seriesId = Long.parseLong(urlComponents[1]);
        }
    }

    @Override
    public void executeWithContext(AbstractBaseFragment fragment) {
        // Does not require the fragment to be attached, only that it has an activity.
        if (seriesId == null || fragment == null || fragment.getActivity() == null)
            return;

        ApiUserFacade.getInstance().user.addSeriesToFollowed(seriesId, FollowMode.NEW_OFF);
    }
}

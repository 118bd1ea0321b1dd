/*
 * Turns an in-app link string into an Event. After checking the prefix and dropping the first ten
 * characters, it splits the rest on "/" and offers the pieces to each event type's
 * canReadUrlComponents in turn. The first type that accepts them is built from the same array.
 * When none match, or the input fails the checks, it returns null.
 */
package com.ralnoren.android.util;

import com.ralnoren.android.io.event.Event;
import com.ralnoren.android.io.event.EventAddToWatchlist;
import com.ralnoren.android.io.event.EventDialog;
import com.ralnoren.android.io.event.EventFollow;
import com.ralnoren.android.io.event.EventOpenApp;
import com.ralnoren.android.io.event.EventOpenMenuItem;
import com.ralnoren.android.io.event.EventOpenModalWebview;
import com.ralnoren.android.io.event.EventOpenProgram;
import com.ralnoren.android.io.event.EventOpenSeries;
import com.ralnoren.android.io.event.EventRemoveFromWatchlist;
import com.ralnoren.android.io.event.EventRightMenu;
import com.ralnoren.android.io.event.EventShare;
import com.ralnoren.android.io.event.EventUnfollow;

public class EventHelper {

    public static Event readUrl(String anUrl) {
        // The string must start with the expected host and have at least ten characters. Exactly
        // ten characters leaves empty arguments, which falls through to null.
        if (anUrl != null && anUrl.length() > 0 && anUrl.startsWith("tv24.se") && anUrl.length() >= 10) {
            String arguments = anUrl.substring(10);
            if (arguments.length() > 0) {
                // Java's split drops trailing empty strings, so "a/b/" gives ["a", "b"], while a
                // leading "/" gives an empty first element.
                String[] components = arguments.split("/");
                // The order matters: if several types would accept the same components, only the
                // earliest one in this chain is built.
                if (EventAddToWatchlist.canReadUrlComponents(components)) {
                    return new EventAddToWatchlist(components);
                } else if (EventRemoveFromWatchlist.canReadUrlComponents(components)) {
                    return new EventRemoveFromWatchlist(components);
                } else if (EventDialog.canReadUrlComponents(components)) {
                    return new EventDialog(components);
                } else if (EventOpenProgram.canReadUrlComponents(components)) {
                    return new EventOpenProgram(components);
                } else if (EventFollow.canReadUrlComponents(components)) {
                    return new EventFollow(components);
                } else if (EventUnfollow.canReadUrlComponents(components)) {
                    return new EventUnfollow(components);
                } else if (EventOpenSeries.canReadUrlComponents(components)) {
                    return new EventOpenSeries(components);
                } else if (EventRightMenu.canReadUrlComponents(components)) {
                    return new EventRightMenu(components);
                } else if (EventOpenMenuItem.canReadUrlComponents(components)) {
                    return new EventOpenMenuItem(components);
                } else if (EventShare.canReadUrlComponents(components)) {
                    return new EventShare(components);
                } else if (EventOpenApp.canReadUrlComponents(components)) {
                    return new EventOpenApp(components);
                } else if (EventOpenModalWebview.canReadUrlComponents(components)) {
                    return new EventOpenModalWebview(components);
                }
            }
        }

        return null;
    }
}

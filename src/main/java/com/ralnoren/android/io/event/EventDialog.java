/*
 * Shows an AlertDialog described by a dialog link, or by a sheet link that has no message. Each
 * button can carry another link to run when tapped. readUrlComponents decodes the URL-encoded
 * title, the message for dialog links, and then title/action pairs into EventDialogButton entries.
 * executeWithContext lists the button titles as dialog items. On a tap it passes the button's
 * action to EventHelper.readUrl and runs the resulting event with the same fragment, so dialogs
 * can chain.
 */
package com.ralnoren.android.io.event;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Base64;

import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.util.EventHelper;
import com.ralnoren.android.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class EventDialog extends Event {

    private String title;
    private String message;
    /**
     * Holds only buttons with a non-empty title; stays null if there were too few components to
     * parse.
     */
    private ArrayList<EventDialogButton> buttons;

    public EventDialog(String[] urlComponents) {
        super(urlComponents);
    }

    /**
     * Lets you know if the URL string components can be read as an event of this type.
     */
    public static boolean canReadUrlComponents(String[] urlComponents) {
        // Both kinds need at least three components: a dialog needs kind, title and message, and a
        // sheet needs kind, title and a first button title at index 2.
        return urlComponents != null && urlComponents.length >= 3 && (urlComponents[0].equals("dialog") || urlComponents[0].equals("sheet"));
    }

    @Override
    public void readUrlComponents(String[] urlComponents) {
        if (urlComponents != null && urlComponents.length >= 3) {

            String title = urlComponents[1];
            if (title != null && title.length() > 0) {
                try {
                    this.title = URLDecoder.decode(title, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.e("EventDialog :: readUrlComponents :: Failed to decode url string.", e);
                }
            }

            // Only dialog links reserve index 2 for the message; for sheets, index 2 is already
            // the first button title.
            if (urlComponents[0].equals("dialog")) {
                String message = urlComponents[2];
                if (message != null && message.length() > 0) {
                    try {
                        this.message = URLDecoder.decode(message, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Logger.e("EventDialog :: readUrlComponents :: Failed to decode url string.", e);
                    }
                }
            }

            this.buttons = new ArrayList<>();
            // Buttons start at index 3 for dialogs and at index 2 for sheets, and each takes two
            // slots. For dialog, Hi, Msg, OK, X, Cancel, the buttons are OK with action X and
            // Cancel with no action.
            for (int i = urlComponents[0].equals("dialog") ? 3 : 2; i < urlComponents.length; i += 2) {
                String buttonTitle = urlComponents[i];
                if (buttonTitle != null && buttonTitle.length() > 0) {
                    try {
                        // If decoding fails, the raw encoded title is kept.
                        buttonTitle = URLDecoder.decode(buttonTitle, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Logger.e("EventDialog :: readUrlComponents :: Failed to decode url string.", e);
                    }
                }

                String buttonAction = null;
                // A trailing title without an action gives a button that only dismisses the list.
                if ((i + 1) < urlComponents.length)
                    buttonAction = urlComponents[i + 1];

                // from returns null for an empty title, so such pairs are dropped and every entry
                // in buttons has a title to show.
                EventDialogButton eventDialogButton = EventDialogButton.from(buttonTitle, buttonAction);
                if (eventDialogButton != null)
                    this.buttons.add(eventDialogButton);

            }
        }
    }

    @Override
    public void executeWithContext(final AbstractBaseFragment fragment) {

        // A dialog whose title was not decoded is never shown.
        if (fragment == null || !fragment.isAdded() || fragment.getActivity() == null || title == null)
            return;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragment.getActivity());
        alertDialogBuilder.setTitle(this.title);

        if (message != null)
            alertDialogBuilder.setMessage(message);

        // buttons is non-null here, because title can only have been set by a readUrlComponents
        // call that also built the list.
        final String[] items = new String[buttons.size()];
        for (int i = 0; i < buttons.size(); i++)
            items[i] = buttons.get(i).title;

        // Without buttons, the dialog shows only the title and the message.
        if (items.length > 0)
            alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the tapped item's position, and it equals the buttons index because
                    // items was filled from buttons in the same order.
                    EventDialogButton eventDialogButton = buttons.get(which);
                    if (eventDialogButton == null || eventDialogButton.action == null)
                        return;

                    // The action is itself a link, so a button can open a program, another dialog,
                    // and so on.
                    Event event = EventHelper.readUrl(eventDialogButton.action);
                    if (event != null)
                        event.executeWithContext(fragment);
                }
            });

        alertDialogBuilder.create().show();
    }

    private static class EventDialogButton {
        private String title;
        private String action;

        public static EventDialogButton from(String title, String action) {
            EventDialogButton eventDialogButton = null;

            if (title != null && title.length() > 0) {
                eventDialogButton = new EventDialogButton();
                eventDialogButton.title = title;
                if (action != null && action.length() > 0){
                    // Base64 text is decoded into the nested link using the platform default
                    // charset; an invalid string makes Base64.decode throw
                    // IllegalArgumentException out of parsing.
                    eventDialogButton.action = new String(Base64.decode(action, Base64.DEFAULT));
                }

            }

            return eventDialogButton;
        }
    }

}

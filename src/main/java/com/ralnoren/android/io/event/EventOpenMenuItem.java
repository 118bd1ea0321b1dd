/*
 * Opens a navigation drawer section named in a link, such as openMenuItem/Movies. The name is
 * lowercased when parsed and mapped to a NavigationDrawerActivity.LeftMenuItem when executed. The
 * result is passed to MainActivity.clickedMenu, so the event does nothing when the fragment's
 * activity is any other type.
 */
package com.ralnoren.android.io.event;

import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.NavigationDrawerActivity;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;

public class EventOpenMenuItem extends Event {

    private String menu;

    public EventOpenMenuItem(String[] urlComponents) {
        super(urlComponents);
    }

    /**
     * Lets you know if the URL string components can be read as an event of this type.
     */
    public static boolean canReadUrlComponents(String[] urlComponents) {
        // Only index 1 is read; further components are ignored.
        return urlComponents != null && urlComponents.length >= 2 && urlComponents[0].equals("openMenuItem");
    }

    @Override
    public void readUrlComponents(String[] urlComponents) {
        if(urlComponents != null && urlComponents.length >= 2) {
            // Lowercased so that Movies, MOVIES and movies all match the lowercase cases below;
            // toLowerCase uses the default locale.
            menu = urlComponents[1].toLowerCase();
        }
    }

    @Override
    public void executeWithContext(AbstractBaseFragment fragment) {

        // clickedMenu exists on MainActivity, so other hosts are skipped.
        if(fragment == null || fragment.getActivity() == null || !(fragment.getActivity() instanceof MainActivity))
            return;

        // An unknown name keeps NONE, and NONE is still passed to clickedMenu.
        NavigationDrawerActivity.LeftMenuItem leftMenuItem = NavigationDrawerActivity.LeftMenuItem.NONE;
        switch (menu) {
            case "whatson":
                leftMenuItem = NavigationDrawerActivity.LeftMenuItem.WHATSON;
                break;
            case "movies":
                leftMenuItem = NavigationDrawerActivity.LeftMenuItem.MOVIES;
                break;
            // topmovies selects the movie toplist, not MOVIES.
            case "topmovies":
                leftMenuItem = NavigationDrawerActivity.LeftMenuItem.MOVIES_TOPLIST;
                break;
            case "sport":
                leftMenuItem = NavigationDrawerActivity.LeftMenuItem.SPORTS;
                break;
            case "series":
                leftMenuItem = NavigationDrawerActivity.LeftMenuItem.SERIES;
                break;
            case "reality":
                leftMenuItem = NavigationDrawerActivity.LeftMenuItem.REALITY;
                break;
            case "entertainment":
                leftMenuItem = NavigationDrawerActivity.LeftMenuItem.ENTERTAINMENT;
                break;
            case "documentaries":
                leftMenuItem = NavigationDrawerActivity.LeftMenuItem.DOCUMENTARIES;
                break;
            case "kids":
                leftMenuItem = NavigationDrawerActivity.LeftMenuItem.KIDS;
                break;
            case "subscribe":
                leftMenuItem = NavigationDrawerActivity.LeftMenuItem.SUBSCRIBE;
                break;
            case "settings":
                leftMenuItem = NavigationDrawerActivity.LeftMenuItem.SETTINGS;
                break;
            case "contactus":
                leftMenuItem = NavigationDrawerActivity.LeftMenuItem.CONTACTUS;
                break;
        }

        ((MainActivity) fragment.getActivity()).clickedMenu(leftMenuItem);
    }
}

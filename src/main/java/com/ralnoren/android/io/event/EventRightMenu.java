/*
 * Maps "rightMenu/open" or "rightMenu/close" to opening or closing the right navigation drawer
 * through the fragment's change listener.
 */
package com.ralnoren.android.io.event;

import com.ralnoren.android.ui.fragments.AbstractBaseFragment;

public class EventRightMenu extends Event {

    private boolean open;

    public EventRightMenu(String[] urlComponents) {
        super(urlComponents);
    }

    public static boolean canReadUrlComponents(String[] urlComponents) {
        // Example:
        // rightMenu/[open/close]
        return null != urlComponents
            && urlComponents.length >= 2
            && urlComponents[0].equals("rightMenu");
    }

    @Override
    public void executeWithContext(AbstractBaseFragment fragment) {
        if (null == fragment) {
            return;
        }

        fragment.getOnFragmentChangeListener().openRightNavigationDrawer(open);
    }

    @Override public void readUrlComponents(String[] urlComponents) {
        if (null == urlComponents || urlComponents.length < 2) {
            return;
        }
        // Any second part other than "open" in any letter case, such as "close", sets open to
        // false and so closes the drawer.
        open = urlComponents[1].equalsIgnoreCase("open");
    }
}

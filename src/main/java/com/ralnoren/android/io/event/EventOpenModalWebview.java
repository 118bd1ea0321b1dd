/*
 * Opens a web page in a WebViewFragment pushed onto the fragment stack, from a link with a
 * URL-encoded title and a Base64 URL. Parsing decodes both values, and execution packs them into
 * the title and url bundle arguments.
 */
package com.ralnoren.android.io.event;

import android.os.Bundle;
import android.util.Base64;

import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.fragments.program.WebViewFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class EventOpenModalWebview extends Event {

    private String title;
    private String externalUrl;

    public EventOpenModalWebview(String[] urlComponents) {
        super(urlComponents);
    }

    /**
     * Lets you know if the URL string components can be read as an event of this type.
     */
    public static boolean canReadUrlComponents(String[] urlComponents) {
        return urlComponents != null && urlComponents.length >= 3 && urlComponents[0].equals("external");
    }

    @Override
    public void readUrlComponents(String[] urlComponents) {
        if (urlComponents != null && urlComponents.length >= 3) {
            try {
                // If the title fails to decode, it falls back to an empty string, so the page can
                // still open.
                this.title = URLDecoder.decode(urlComponents[1], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                this.title = "";
            }
            // Decoded with the platform default charset; an invalid Base64 string throws
            // IllegalArgumentException out of the constructor.
            this.externalUrl = new String(Base64.decode(urlComponents[2], Base64.DEFAULT));
        }
    }

    @Override
    public void executeWithContext(AbstractBaseFragment fragment) {
        // Does not check isAdded, only that an activity exists.
        if (fragment == null || fragment.getActivity() == null || externalUrl == null || title == null)
            return;

        WebViewFragment webFragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", externalUrl);
        webFragment.initWithBundle(args);
        fragment.getOnFragmentChangeListener().pushFragment(webFragment);
    }
}

package com.ralnoren.android.io.event;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.ralnoren.android.ui.fragments.AbstractBaseFragment;

import java.util.ArrayList;

public class EventOpenApp extends Event {

    private ArrayList<String> packages;

    public EventOpenApp(String[] urlComponents) {
        super(urlComponents);
    }

    /**
     * Lets you know if the URL string components can be read as an event of this type.
     */
    public static boolean canReadUrlComponents(String[] urlComponents) {
        // Every part after "externalApp" is a Base64-encoded URI. They are tried in order as
        // fallbacks.
        return urlComponents != null && urlComponents.length >= 2 && urlComponents[0].equals("externalApp");
    }

    @Override
    public void readUrlComponents(String[] urlComponents) {
        if (urlComponents != null && urlComponents.length >= 2) {
            packages = new ArrayList<>();
            for(int i = 1; i < urlComponents.length; i++) {
                String packageString = new String(Base64.decode(urlComponents[i], Base64.DEFAULT));
                // Parts that decode to nothing are dropped rather than tried.
                if(packageString.length() > 0) {
                    packages.add(packageString);
                }
            }
        }
    }

    @Override
    public void executeWithContext(AbstractBaseFragment fragment) {

        if(fragment == null || !fragment.isAdded() || fragment.getActivity() == null)
            return;

        if(packages != null) {
            // Only the first entry that an installed app handles is opened.
            for(String _package : packages) {
                // Each entry is viewed as a URI. It needs a scheme that some installed app
                // handles, or startActivity throws and the next entry is tried.
                Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_package));
                try {
                    fragment.getActivity().startActivity(appIntent);
                    break;
                } catch (ActivityNotFoundException e) {
                    // No app handles this entry; the next one is tried.
                }
            }
        }
    }
}

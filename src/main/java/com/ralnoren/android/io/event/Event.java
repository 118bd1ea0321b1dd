package com.ralnoren.android.io.event;

import com.ralnoren.android.ui.fragments.AbstractBaseFragment;

public abstract class Event {

    public Event(String[] urlComponents) {
        // This runs before subclass field initializers. A field given a value in its declaration
        // would overwrite what readUrlComponents set.
        readUrlComponents(urlComponents);
    }

    /**
     * Sets variables for the object based on the url.
     */
    public abstract void readUrlComponents(String[] urlComponents);

    /**
     * Executes the event.
     */
    public abstract void executeWithContext(AbstractBaseFragment fragment);
}

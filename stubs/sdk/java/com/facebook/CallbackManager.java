package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

/**
 * Stand-in for the Facebook SDK's callback manager (com.facebook.CallbackManager). The served
 * Facebook SDK needs the pre-androidx support libraries, so this plain stand-in is used instead.
 * A fragment forwards its activity results here, and the manager hands them to the callback
 * registered for the request code (the LoginButton's sign-in).
 */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}

package com.facebook.login;

import android.util.Log;

/**
 * Stand-in for the Facebook SDK's sign-in manager (com.facebook.login.LoginManager). Nothing is
 * held between sign-ins here (each tap on the LoginButton signs in afresh), so logging out only
 * records it; this device's Facebook identity stays the same for the next sign-in.
 */
public class LoginManager {

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    private LoginManager() {
    }

    public void logOut() {
        Log.i("LoginManager", "Logged out of Facebook");
    }
}

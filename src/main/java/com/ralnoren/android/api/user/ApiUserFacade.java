/*
 * Singleton entry point for user account work. It owns one Volley request queue, a UserDetails
 * object for the local and server-side user, and a UserAuthentication helper for login and
 * registration, and it forwards most public calls to those two. init must receive a Context before
 * the first getInstance, because the field initializers that build the queue and UserDetails read
 * the static context when the single instance is created. Helper methods queue requests, cancel
 * them by UserRequestType tag and announce user events through local broadcasts.
 */
package com.ralnoren.android.api.user;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.facebook.login.LoginManager;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.UserInfoData;
import com.ralnoren.android.api.user.model.User;
import com.ralnoren.android.api.user.model.UserEvent;
import com.ralnoren.android.util.ApplicationProperties;
import com.ralnoren.android.util.Logger;

public class ApiUserFacade {

    /**
     * cancelAll passes each of these values to RequestQueue.cancelAll as a request tag.
     */
    public enum UserRequestType {
        AUTHENTICATION_LOGIN_ANONYMOUS,
        AUTHENTICATION_LOGIN_EMAIL,
        AUTHENTICATION_LOGIN_FACEBOOK,
        AUTHENTICATION_REGISTER_EMAIL,
        AUTHENTICATION_REGISTER_FACEBOOK,
        USER_GET_INFO,
        USER_SET_INFO,
        USER_GET_WATCHLIST,
        USER_ADD_TO_WATCHLIST,
        USER_REMOVE_FROM_WATCHLIST,
        USER_GET_FOLLOWS,
        USER_FOLLOW,
        USER_UNFOLLOW,
        USER_GET_DEVICES,
        USER_ADD_DEVICE,
        USER_REMOVE_DEVICE
    }

    /**
     * Suffix joined to the user path of every endpoint below, so changing it switches all of them
     * at once.
     */
    private static final String USER_API_VERSION = "-v5";

    static final String URL_LOGIN_ANONYMOUS = "https://api.guide.example/user" + USER_API_VERSION + "/requestToken/anonymous";
    static final String URL_LOGIN_EMAIL = "https://api.guide.example/user" + USER_API_VERSION + "/requestToken/email";
    static final String URL_LOGIN_FACEBOOK = "https://api.guide.example/user" + USER_API_VERSION + "/requestToken/facebook";
    static final String URL_REGISTER_EMAIL = "https://api.guide.example/user" + USER_API_VERSION + "/info/connect_email";
    static final String URL_REGISTER_FACEBOOK = "https://api.guide.example/user" + USER_API_VERSION + "/info/connect_facebook";
    static final String URL_USER_INFO_GET = "https://api.guide.example/user" + USER_API_VERSION + "/info";
    static final String URL_USER_INFO_POST = "https://api.guide.example/user" + USER_API_VERSION + "/info";
    private static ApiUserFacade instance = null;

    static final String URL_USER_WATCHLIST_GET = "https://api.guide.example/user" + USER_API_VERSION + "/watchlist";
    static final String URL_USER_WATCHLIST_POST = "https://api.guide.example/user" + USER_API_VERSION + "/watchlist";
    /**
     * This template and the follows templates contain %s placeholders and need formatting before
     * use.
     */
    static final String URL_USER_WATCHLIST_DELETE = "https://api.guide.example/user" + USER_API_VERSION + "/watchlist/%s/%s";

    static final String URL_USER_FOLLOWS_GET = "https://api.guide.example/user" + USER_API_VERSION + "/follows";
    static final String URL_USER_FOLLOWS_POST = "https://api.guide.example/user" + USER_API_VERSION + "/follows/%s";
    static final String URL_USER_FOLLOWS_DELETE = "https://api.guide.example/user" + USER_API_VERSION + "/follows/%s";

    static final String URL_USER_DEVICES_POST = "https://api.guide.example/user" + USER_API_VERSION + "/devices";

    public static final String USER_INTENT_BROADCAST = "social-broadcast";
    public static final String USER_INTENT_KEY_COUNT = "social-count";
    public static final String USER_INTENT_KEY_GENERAL = "social-event";

    /**
     * Set once by init; the instance fields read it when the singleton is built.
     */
    static Context applicationContext;

    /**
     * Field initializers run in declaration order, so the queue exists before UserDetails and
     * UserAuthentication receive this facade.
     */
    private RequestQueue requestQueue = Volley.newRequestQueue(applicationContext, new HurlStack(ApiFacade.URL_REWRITER)); // Volley request queue
    public final UserDetails user = new UserDetails(this, applicationContext);
    private final UserAuthentication authentication = new UserAuthentication(this);

    public static void init(Context context) {
        // A second call throws IllegalStateException even with the same context, so init belongs
        // in one-time application startup.
        if (applicationContext == null) {
            applicationContext = context;
        } else {
            throw new IllegalStateException("Trying to init ApiUserFacade for a second time");
        }
    }

    public static ApiUserFacade getInstance() {
        if (instance == null) {
            instance = new ApiUserFacade();
        }
        return instance;
    }

    private ApiUserFacade() {
    }

    public boolean hasUser() {
        return user.hasUser();
    }

    public User getUser() {
        return user.getUser();
    }

    public void refreshUserInfo(Response.Listener<String> success, Response.ErrorListener error) {
        user.refreshUserInfo(success, error);
    }

    public void logout() {
        // Pending requests of every type are cancelled before the local user is cleared, so Volley
        // delivers no late response for them.
        cancelAll();
        user.logout();
        sendLocalBroadcast(UserEvent.LOGOUT);
        try {
            // The Facebook SDK logout runs last and any exception from it is ignored, so the local
            // logout has completed either way.
            LoginManager.getInstance().logOut();
        } catch (Exception ignored) { }
    }

    // LOGIN AND REGISTER

    public void loginAnonymous(Response.Listener<String> success, Response.ErrorListener error) {

        // Every login and registration sends the device UUID from ApplicationProperties along with
        // the credentials.
        String uuid = ApplicationProperties.getDeviceUUID(applicationContext);
        Logger.v("Logging in anonymous user with UUID " + uuid);

        authentication.loginAnonymous(uuid, success, error);
    }

    public void loginUsingEmail(String email, String password, Response.Listener<String> success, Response.ErrorListener error) {
        String uuid = ApplicationProperties.getDeviceUUID(applicationContext);
        Logger.v("Logging in with email " + email + " with UUID " + uuid);
        authentication.loginWithEmail(email, password, uuid, success, error);
    }

    public void loginOrRegisterUsingFacebook(final String fbAccessToken, final Response.Listener<String> success, final Response.ErrorListener errorListener) {
        final String uniqueID = ApplicationProperties.getDeviceUUID(applicationContext);
        Logger.v("Logging in with facebook access token with UUID " + uniqueID);

        // On 401 the Facebook account is not known yet, so register it instead
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a 401 triggers registration; a null error, or one without a network
                // response, goes straight to the caller.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    // A successful registration after a failed login calls the caller's success
                    // listener, as a login would.
                    authentication.registerUsingFacebook(fbAccessToken, uniqueID, success, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            errorListener.onErrorResponse(error);
                        }
                    });
                } else {
                    errorListener.onErrorResponse(error);
                }
            }
        };

        // The same success listener serves both paths, so the caller cannot tell a login from a
        // registration that followed a 401.
        authentication.loginWithFacebook(fbAccessToken, uniqueID, success, error);
    }

    public void registerUsingEmail(final String email, String password, Response.Listener<String> success, final Response.ErrorListener error) {
        String uuid = ApplicationProperties.getDeviceUUID(applicationContext);
        Logger.v("Registering with email " + email + " and UUID " + uuid);
        // The caller's listeners are passed straight through, with no fallback like the one on the
        // Facebook path.
        authentication.registerWithEmail(email, password, uuid, success, error);

    }

    public void saveChannelSelection() {
        // Saves locally first, then sends only the channel list as a comma-separated string; the
        // null listeners mean the server's result is not reported.
        user.saveLocalUser();
        UserInfoData info = new UserInfoData();
        info.selectedChannels = getUser().getChannelSelection().toCommaSeparatedString();
        user.saveOnServer(info, null, null);
    }

    public void updateChannelOrder(String[] channelIds) {
        // Replaces the selection with the given order before saving it.
        getUser().getChannelSelection().initWithStringArray(channelIds);
        saveChannelSelection();
    }

    void sendLocalBroadcast(UserEvent event) {
        Intent intent = new Intent(USER_INTENT_BROADCAST);
        // Receivers get the string from event.toString under USER_INTENT_KEY_GENERAL, so changing
        // UserEvent's names or its toString changes what they read.
        intent.putExtra(USER_INTENT_KEY_GENERAL, event.toString());
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
    }

    void queue(Request request) {
        // A new DefaultRetryPolicy replaces any policy set on the request earlier, so every queued
        // request gets Volley's default timeout and retry count.
        request.setRetryPolicy(new DefaultRetryPolicy());
        requestQueue.add(request);
    }

    void cancelAll(UserRequestType type) {
        requestQueue.cancelAll(type);
    }

    void cancelAll() {
        // Cancels one tag per UserRequestType value; requests carrying any other tag keep running.
        for (UserRequestType type : UserRequestType.values()) {
            cancelAll(type);
        }
    }

}

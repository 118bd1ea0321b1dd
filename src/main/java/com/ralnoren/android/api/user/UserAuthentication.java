/*
 * Sends the user login and account-linking requests for the facade it is built with, one method
 * per flow. Each method first checks whether the facade already holds a user. If that check fails,
 * it reports an empty VolleyError to the error listener and returns. Otherwise it builds a form
 * parameter map and posts it through the facade's queue, with caching off and a tag naming the
 * flow. On a response, the login flows rebuild the user from the returned token and profile, while
 * the register flows update the current user in place; each then sends a local broadcast of its
 * event before calling the success listener with an empty string.
 */
package com.ralnoren.android.api.user;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnoren.android.api.model.ModelHelper;
import com.ralnoren.android.api.requests.JSONObjectSimpleRequest;
import com.ralnoren.android.api.user.model.UserEvent;
import com.ralnoren.android.api.user.model.UserType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class UserAuthentication {

    /**
     * Facade that holds the current user, the request queue and the broadcast sender. Every method
     * dereferences it, so it must be non-null before any method is called.
     */
    private ApiUserFacade parent = null;

    public UserAuthentication(ApiUserFacade parent) {
        this.parent = parent;
    }

    /**
     * Logins as anonymous
     * 
     * @param udid unique device id
     * @param successListener success listener
     * @param errorListener error listener
     */
    void loginAnonymous(String udid, final Response.Listener<String> successListener,
            final Response.ErrorListener errorListener) {
        // Anonymous login proceeds only when no user is held yet; otherwise the caller gets an
        // error with no cause, and no request is sent.
        if (parent.hasUser()) {
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError());
            return;
        }

        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("udid", udid);
        paramsMap.put("source", "android");

        // The null after the parameter map is the headers slot, so no token header is sent here,
        // unlike the register calls, which fill that slot.
        JSONObjectSimpleRequest request = new JSONObjectSimpleRequest<>(
                Method.POST,
                "https://api.example/user-v5/requestToken/anonymous",
                paramsMap,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // If reading the token or profile or setting up the user throws
                        // JSONException, the exception is wrapped in a VolleyError for the error
                        // listener, and both the broadcast and the success callback are skipped.
                        try {
                            parent.user.initUserWithDataFromServer(
                                    UserType.ANONYMOUS,
                                    ModelHelper.getCorrectStringValueFromJson(jsonObject, "token"),
                                    ModelHelper.getCorrectObjectValueFromJson(jsonObject, "profile"));
                        } catch (JSONException e) {
                            if (errorListener != null) {
                                errorListener.onErrorResponse(new VolleyError(e));
                            }
                            return;
                        }
                        // The broadcast is sent only after the user is set up, so receivers see
                        // the new user. The success listener gets an empty string because the
                        // result lives in the facade's user, not in the callback value.
                        parent.sendLocalBroadcast(UserEvent.ANONYMOUS_LOGIN);
                        if (successListener != null) {
                            successListener.onResponse("");
                        }
                    }
                },
                errorListener,
                null);
        // With caching off, each call reaches the server and gets a fresh response instead of a
        // stored one.
        request.setShouldCache(false);
        // The tag identifies this flow's requests in the queue, for example so they can be
        // cancelled together by tag.
        request.setTag(ApiUserFacade.UserRequestType.AUTHENTICATION_LOGIN_ANONYMOUS);
        parent.queue(request);
    }

    /**
     * Logins with email
     *
     * @param email email
     * @param password password
     * @param udid unique device id
     * @param successListener success listener
     * @param errorListener error listener
     */
    void loginWithEmail(String email, String password, String udid, final Response.Listener<String> successListener,
            final Response.ErrorListener errorListener) {
        // Unlike anonymous login, this flow requires a user already held by the facade; with none,
        // the error listener fires and nothing is sent.
        if (!parent.hasUser()) {
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError());
            return;
        }

        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("email", email);
        paramsMap.put("password", password);
        paramsMap.put("udid", udid);

        // No headers are passed; the credentials travel only as form parameters.
        JSONObjectSimpleRequest request = new JSONObjectSimpleRequest<>(Method.POST,
                "https://api.example/user-v5/requestToken/email", paramsMap, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            // The returned token and profile replace the held user as a REGISTERED
                            // one, with the same JSONException path as anonymous login.
                            parent.user.initUserWithDataFromServer(
                                    UserType.REGISTERED,
                                    ModelHelper.getCorrectStringValueFromJson(jsonObject, "token"),
                                    ModelHelper.getCorrectObjectValueFromJson(jsonObject, "profile"));
                        } catch (JSONException e) {
                            if (errorListener != null) {
                                errorListener.onErrorResponse(new VolleyError(e));
                            }
                            return;
                        }
                        // Broadcast first, then the success callback, matching the order of the
                        // other flows.
                        parent.sendLocalBroadcast(UserEvent.EMAIL_LOGIN);
                        if (successListener != null) {
                            successListener.onResponse("");
                        }
                    }
                },
                errorListener,
                null);
        request.setShouldCache(false);
        request.setTag(ApiUserFacade.UserRequestType.AUTHENTICATION_LOGIN_EMAIL);
        parent.queue(request);
    }

    /**
     * Logins with Facebook
     * 
     * @param fbToken facebook token
     * @param udid unique device id
     * @param successListener success listener
     * @param errorListener error listener
     */
    void loginWithFacebook(String fbToken, String udid, final Response.Listener<String> successListener,
            final Response.ErrorListener errorListener) {
        // Same guard as email login: a user must already be held, or the error listener fires.
        if (!parent.hasUser()) {
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError());
            return;
        }

        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("source", "android");
        paramsMap.put("fb_token", fbToken);
        paramsMap.put("udid", udid);

        JSONObjectSimpleRequest request = new JSONObjectSimpleRequest<>(Method.POST,
                "https://api.example/user-v5/requestToken/facebook", paramsMap, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            // A successful Facebook login produces a REGISTERED user, the same
                            // type as email login.
                            parent.user.initUserWithDataFromServer(
                                    UserType.REGISTERED,
                                    ModelHelper.getCorrectStringValueFromJson(jsonObject, "token"),
                                    ModelHelper.getCorrectObjectValueFromJson(jsonObject, "profile"));
                        } catch (JSONException e) {
                            if (errorListener != null) {
                                errorListener.onErrorResponse(new VolleyError(e));
                            }
                            return;
                        }
                        parent.sendLocalBroadcast(UserEvent.FACEBOOK_LOGIN);
                        if (successListener != null) {
                            successListener.onResponse("");
                        }
                    }
                },
                errorListener,
                null);
        request.setShouldCache(false);
        request.setTag(ApiUserFacade.UserRequestType.AUTHENTICATION_LOGIN_FACEBOOK);
        parent.queue(request);
    }

    /**
     * Registers anonymous profile with an email address which result as registered profile
     *
     * @param email email address
     * @param password password
     * @param udid unique device id
     * @param successListener success listener
     * @param errorListener error listener
     */
    public void registerWithEmail(String email, String password, String udid, final Response.Listener<String> successListener,
            final Response.ErrorListener errorListener) {
        // Registering links an email to the user already held, so that user must exist; its token
        // is read below to authenticate the call.
        if (!parent.hasUser()) {
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError());
            return;
        }

        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("email", email);
        paramsMap.put("password", password);
        paramsMap.put("source", "android");
        paramsMap.put("udid", udid);

        Map<String, String> headerParams = new HashMap<>();
        // The current user's token is sent as a header, which tells the server which profile the
        // email is connected to.
        headerParams.put("token", parent.getUser().getToken());

        JSONObjectSimpleRequest request = new JSONObjectSimpleRequest<>(Method.POST,
                "https://api.example/user-v5/info/connect_email", paramsMap, headerParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // The held user is updated in place from the response instead of being
                        // rebuilt from a token and profile as the login calls do.
                        parent.getUser().updateWithJsonInfo(jsonObject);
                        // EMAIL_REGISTER is broadcast after the update so receivers read the
                        // changed user.
                        parent.sendLocalBroadcast(UserEvent.EMAIL_REGISTER);
                        if (successListener != null) {
                            successListener.onResponse("");
                        }
                    }
                },
                errorListener,
                null);
        request.setShouldCache(false);
        request.setTag(ApiUserFacade.UserRequestType.AUTHENTICATION_REGISTER_EMAIL);
        parent.queue(request);
    }

    /**
     * Registers anonymous profile with a Facebook account which result as registered profile
     *
     * @param fbToken Facebook access token
     * @param udid unique device id
     * @param successListener success listener
     * @param errorListener error listener
     */
    public void registerUsingFacebook(String fbToken, String udid, final Response.Listener<String> successListener,
            final Response.ErrorListener errorListener) {
        // Same precondition as registerWithEmail: the held user's token is needed to authenticate
        // the linking call.
        if (!parent.hasUser()) {
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError());
            return;
        }

        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("fb_token", fbToken);
        paramsMap.put("source", "android");
        paramsMap.put("udid", udid);

        Map<String, String> headerParams = new HashMap<>();
        // The token header ties the Facebook account to the profile already held.
        headerParams.put("token", parent.getUser().getToken());

        JSONObjectSimpleRequest request = new JSONObjectSimpleRequest<>(Method.POST,
                "https://api.example/user-v5/info/connect_facebook", paramsMap, headerParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // As with email registration, the user object is kept and updated from the
                        // response; FACEBOOK_REGISTER follows once it is updated.
                        parent.getUser().updateWithJsonInfo(jsonObject);
                        parent.sendLocalBroadcast(UserEvent.FACEBOOK_REGISTER);
                        if (successListener != null) {
                            successListener.onResponse("");
                        }
                    }
                },
                errorListener,
                null);
        // Uncached and tagged with its own request type, like every other flow here.
        request.setShouldCache(false);
        request.setTag(ApiUserFacade.UserRequestType.AUTHENTICATION_REGISTER_FACEBOOK);
        parent.queue(request);
    }
}

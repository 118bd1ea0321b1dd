/*
 * Holds the signed-in user for the API layer. It restores the profile from two private preference
 * files on construction, writes it back after server updates, and clears it on logout. Network
 * calls are built as Volley requests that carry the user's token as a header, are tagged with a
 * request type, and are handed to the parent facade's queue, so the parent owns dispatch and
 * cancellation. Watchlist and followed-series lists are cached in memory with millisecond refresh
 * stamps and reused for up to 30 minutes unless a caller forces a refetch. Each successful list
 * fetch replaces the cache and sends a local broadcast with the new item count. Every server
 * method first checks hasUser, so a logged-out state fails fast without touching the network.
 */
package com.ralnoren.android.api.user;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnoren.android.ads.mediation.AdsFacade;
import com.ralnoren.android.api.model.FollowMode;
import com.ralnoren.android.api.model.ModelHelper;
import com.ralnoren.android.api.model.UserInfoData;
import com.ralnoren.android.api.requests.GsonRequest;
import com.ralnoren.android.api.requests.JSONObjectSimpleRequest;
import com.ralnoren.android.api.user.model.Follows;
import com.ralnoren.android.api.user.model.User;
import com.ralnoren.android.api.user.model.UserEvent;
import com.ralnoren.android.api.user.model.UserType;
import com.ralnoren.android.api.user.model.Watchlist;
import com.ralnoren.android.util.Logger;
import com.ralnoren.android.util.SharedPreferencesWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetails {
    /**
     * Cache lifetime in whole minutes for both lists. getWatchlist and getFollowedSeries compare
     * it against elapsed time truncated by integer division, so an age of 29 min 59 s still counts
     * as fresh.
     */
    private static final int CACHE_EXPIRES_MINUTES = 30;
    /**
     * Never null after construction, because loadLocalUser and logout both install a User; a
     * logged-out one has type NONE and a null token.
     */
    private User activeUser;
    private Context applicationContext;
    /**
     * userPreferences holds the profile fields and token, while appPreferences holds the
     * comma-separated channel order and the one-time V3 migration flag.
     */
    private SharedPreferencesWrapper userPreferences;
    private SharedPreferencesWrapper appPreferences;
    /**
     * In-memory copies of the last fetched lists. Each fetch replaces the reference rather than
     * mutating the list, and logout resets both to empty.
     */
    private List<Follows> followedSeries;
    private List<Watchlist> watchlist;
    private ApiUserFacade parent;
    /**
     * Wall-clock milliseconds of the last successful fetch of each list. Each is reset to 0 when a
     * fetch starts, so a failed or in-flight fetch leaves the cache looking stale and the next
     * call refetches.
     */
    private long watchlistRefreshed;
    private long followedRefreshed;

    /**
     * The context is kept for the preference wrappers and for LocalBroadcastManager. The profile
     * is loaded last, so getUser returns a non-null user as soon as construction finishes.
     */
    UserDetails(ApiUserFacade parent, Context applicationContext) {
        this.applicationContext = applicationContext;
        this.parent = parent;
        this.userPreferences = new SharedPreferencesWrapper(this.applicationContext, "tv24social", Context.MODE_PRIVATE);
        this.appPreferences = new SharedPreferencesWrapper(this.applicationContext, "tv24prefs", Context.MODE_PRIVATE);
        this.followedSeries = new ArrayList<>();
        this.watchlist = new ArrayList<>();
        loadLocalUser();
    }

    /**
     * Replaces the whole active user with one built from the server payload and persists it at
     * once, so a later loadLocalUser restores the same session.
     */
    void initUserWithDataFromServer(UserType type, String token, JSONObject userObject) {
        Logger.v("User :: init " + type);
        activeUser = new User(type, token, userObject);
        saveLocalUser();
    }

    public User getUser() {
        return activeUser;
    }

    boolean hasUser() {
        // Needs both a non-NONE type and a token; a stored non-NONE type whose token is null still
        // counts as logged out.
        return !(activeUser.getType() == UserType.NONE || activeUser.getToken() == null);
    }

    /**
     * Saving the blank user overwrites the stored type with NONE and the token with null, so the
     * next loadLocalUser starts logged out. The refresh stamps are left as they are, but hasUser
     * now fails before any cache check.
     */
    public void logout() {
        activeUser = new User(UserType.NONE, null);
        this.followedSeries = new ArrayList<>();
        this.watchlist = new ArrayList<>();
        saveLocalUser();
    }

    public int getFollowedSeriesCount() {
        return this.followedSeries == null ? 0 : this.followedSeries.size();
    }

    private void loadLocalUser() {
        Logger.v("User :: Loading local user data");
        String token = this.userPreferences.getString("token", null);
        // A missing authentication entry defaults to NONE, which takes the blank-user branch and
        // ignores any other stored fields.
        UserType type = UserType.fromString(this.userPreferences.getString("authentication", "NONE"));
        if (type == UserType.NONE) {
            activeUser = new User(UserType.NONE, null);
        } else {
            activeUser = new User(type, token);
            activeUser.setUserId(this.userPreferences.getString("userId", null));
            activeUser.setCreated(this.userPreferences.getString("created", null));
            activeUser.setZipCode(this.userPreferences.getString("zip", null));
            activeUser.setProviderId(this.userPreferences.getString("provider", null));
            activeUser.setProviderName(this.userPreferences.getString("providerName", null));
            activeUser.setProviderChannelsLabel(this.userPreferences.getString("providerChannels", null));
            activeUser.setEmail(this.userPreferences.getString("email", null));
            activeUser.setFirstName(this.userPreferences.getString("firstName", null));
            activeUser.setLastName(this.userPreferences.getString("lastName", null));
            activeUser.setImageUrl(this.userPreferences.getString("image", null));
            // The numeric defaults are 0 coordinates, ad-free-until "0" and device id -1.
            // addDevice treats -1 as no registered device because it only sends ids above 0.
            activeUser.setLatitude(this.userPreferences.getFloat("zipLatitude", 0));
            activeUser.setLongitude(this.userPreferences.getFloat("zipLongitude", 0));
            activeUser.setAdFreeUntil(this.userPreferences.getString("ad_free_until", "0"));
            activeUser.setCurrentDeviceId(this.userPreferences.getInt("deviceId", -1));
            activeUser.getChannelSelection().clear();
            // The channel order is read from appPreferences, not the user file, in the
            // comma-separated form saveLocalUser writes. For example, "12,4,30" splits into three
            // entries passed in that order, while a null or blank value leaves the cleared
            // selection empty.
            String orderedChannels = this.appPreferences.getString("orderedChannels", null);
            if (orderedChannels != null && !orderedChannels.trim().isEmpty()) {
                String[] parts = orderedChannels.split(",");
                activeUser.getChannelSelection().initWithStringArray(parts);
            }
        }
    }

    public void saveLocalUser() {
        Logger.v("User :: Saving local user data");
        // Each field is written from activeUser on every call, so the stored profile follows the
        // current user as a whole rather than being merged field by field.
        this.userPreferences.putString("authentication", activeUser.getType().toString());
        this.userPreferences.putString("token", activeUser.getToken());
        this.userPreferences.putString("ad_free_until", activeUser.getAdFreeUntil());
        this.userPreferences.putString("userId", activeUser.getUserId());
        this.userPreferences.putString("created", activeUser.getCreated());
        this.userPreferences.putString("zip", activeUser.getZipCode());
        this.userPreferences.putString("provider", activeUser.getProviderId());
        this.userPreferences.putString("providerName", activeUser.getProviderName());
        this.userPreferences.putString("providerChannels", activeUser.getProviderChannelsLabel());
        this.userPreferences.putString("email", activeUser.getEmail());
        this.userPreferences.putString("firstName", activeUser.getFirstName());
        this.userPreferences.putString("lastName", activeUser.getLastName());
        this.userPreferences.putString("image", activeUser.getImageUrl());
        this.userPreferences.putFloat("zipLatitude", activeUser.getLatitude());
        this.userPreferences.putFloat("zipLongitude", activeUser.getLongitude());
        this.userPreferences.putInt("deviceId", activeUser.getCurrentDeviceId());

        this.appPreferences.putString("orderedChannels", activeUser.getChannelSelection().toCommaSeparatedString());

        // Both wrappers are saved only after all puts, so the two files are committed together at
        // the end of one call.
        this.userPreferences.save();
        this.appPreferences.save();
    }

    /**
     * Fetches the profile from the server, merges it into activeUser, and on the first success
     * while the appV3 flag is absent also runs the one-time channel-order migration. The success
     * listener receives an empty string, not the data, so callers read getUser afterwards.
     */
    public void refreshUserInfo(final Response.Listener<String> successListener, final Response.ErrorListener errorListener) {
        if (!hasUser()) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError());
            }
            return;
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("token", activeUser.getToken());
        // This is a GET with no body. The token header authenticates it, and the caller's
        // errorListener is passed straight to the request.
        JSONObjectSimpleRequest request = new JSONObjectSimpleRequest<>(
                Request.Method.GET,
                "https://api.example/user-v5/info",
                null,
                headers,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        activeUser.updateWithJsonInfo(response);
                        // This only disables ads; a user who is not ad-free leaves the ads setting
                        // as it is.
                        if (activeUser.isAdFree()) {
                            AdsFacade.setAdsAreEnabled(false);
                        }
                        // The appV3 flag stays absent until the migration below has run once;
                        // after that every refresh takes the plain save branch.
                        boolean shouldHandleChannelOrder = appPreferences.getString("appV3", null) == null;
                        if (!shouldHandleChannelOrder) {
                            // V3 migration already done, just persist the user
                            saveLocalUser();
                        } else {
                            Logger.i("UserDetails :: Running update to V3 routine");
                            // Restore the locally stored order if it holds the same channels as the server selection;
                            // no stored order gives no entries
                            String[] oldOrder = TextUtils.split(appPreferences.getString("orderedChannels", ""), ",");
                            // Lengths must match before any per-channel check. For example, stored
                            // "5,7,9" against a three-channel selection holding 9, 5 and 7 passes
                            // here and each id is found, so the selection is rebuilt as 5, 7, 9.
                            // Stored "5,7,8" stops at 8 and keeps the server order.
                            if (oldOrder.length == activeUser.getChannelSelection().size()) {
                                Logger.i("UserDetails :: Checking if channel selection has changed");
                                boolean shouldKeepLocalOrder = true;
                                ArrayList<Integer> targetOrder = new ArrayList<>();
                                for (String channelIdString : oldOrder) {
                                    // Each stored entry is parsed as a decimal channel id and
                                    // collected in stored order for a possible rebuild.
                                    int channelId = Integer.parseInt(channelIdString);
                                    targetOrder.add(channelId);
                                    if (!activeUser.getChannelSelection().contains(channelId)) {
                                        // Same length, but not the same channels
                                        shouldKeepLocalOrder = false;
                                        break;
                                    }
                                }
                                if (shouldKeepLocalOrder) {
                                    Logger.i("UserDetails :: Replacing with previous channel order");
                                    // Same channels, so keep the previous local order
                                    activeUser.getChannelSelection().clear();
                                    for (int channelId : targetOrder) {
                                        activeUser.getChannelSelection().add(channelId);
                                    }
                                } else {
                                    Logger.i("UserDetails :: Sticking with server order");
                                }
                            } else {
                                Logger.i("UserDetails :: No need to do anything, channel selection has changed");
                            }
                            // The flag is set whichever branch ran, so the migration runs only
                            // once while appPreferences keep the flag. This branch hands the
                            // selection to the parent's saveChannelSelection instead of calling
                            // saveLocalUser.
                            appPreferences.putString("appV3", "yes");
                            appPreferences.save();
                            parent.saveChannelSelection();
                        }
                        if (successListener != null) {
                            successListener.onResponse("");
                        }
                    }

                },
                errorListener,
                null);
        // Caching is off so each call reaches the server, and the tag lets the parent facade
        // identify or cancel this request type.
        request.setShouldCache(false);
        request.setTag(ApiUserFacade.UserRequestType.USER_GET_INFO);
        parent.queue(request);
    }

    /**
     * Posts the fields of userInfoData as parameters. On success it replaces the local profile
     * with the server's reply and persists it, while a null userInfoData or no user fails
     * immediately through errorListener.
     */
    public void saveOnServer(UserInfoData userInfoData, final Response.Listener<String> successListener, final Response.ErrorListener errorListener) {
        if (!hasUser() || userInfoData == null) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError());
            }
            return;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("token", activeUser.getToken());
        JSONObjectSimpleRequest request = new JSONObjectSimpleRequest<>(
                Request.Method.POST,
                "https://api.example/user-v5/info",
                userInfoData.toParametersMap(),
                headers,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        activeUser.updateWithJsonInfo(response);
                        saveLocalUser();
                        if (successListener != null) {
                            successListener.onResponse("");
                        }
                    }

                },
                errorListener,
                null);
        request.setShouldCache(false);
        request.setTag(ApiUserFacade.UserRequestType.USER_SET_INFO);
        parent.queue(request);
    }

    /**
     * Returns the cached watchlist when it is under 30 minutes old and force is false; otherwise
     * it cancels queued watchlist fetches and issues a new one. The add and remove calls in this
     * class pass force true with null listeners, only to refresh the cache and trigger the
     * broadcast.
     */
    public void getWatchlist(boolean force, final Response.Listener<List<Watchlist>> successListener, final Response.ErrorListener errorListener) {
        if (!hasUser()) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError());
            }
            return;
        } else if (((System.currentTimeMillis() - this.watchlistRefreshed) / 1000 / 60 < CACHE_EXPIRES_MINUTES && !force) && this.watchlist != null) {
            successListener.onResponse(this.watchlist);
            return;
        }

        // Cancelling earlier requests with the same tag means only the latest fetch updates the
        // cache and sends the broadcast.
        parent.cancelAll(ApiUserFacade.UserRequestType.USER_GET_WATCHLIST);

        Map<String, String> headers = new HashMap<>();
        headers.put("token", activeUser.getToken());
        // Zeroed before queuing, so a call made during this fetch does not serve the old list as
        // fresh.
        this.watchlistRefreshed = 0;

        GsonRequest request = new GsonRequest<>(
                "https://api.example/user-v5/watchlist",
                Watchlist[].class,
                headers,
                new Response.Listener<Watchlist[]>() {
                    @Override
                    public void onResponse(Watchlist[] response) {
                        // The stamp is set only on success; the error path below leaves it at 0.
                        watchlistRefreshed = System.currentTimeMillis();
                        // A null body is treated as an empty list, and the broadcast then carries
                        // a count of 0.
                        if (response == null) {
                            watchlist = new ArrayList<>();
                            createBroadcastEventWithExtraKeyValue(UserEvent.UPDATED_WATCHLIST, ApiUserFacade.USER_INTENT_KEY_COUNT, 0);
                        } else {
                            // Arrays.asList wraps the response array as a fixed-size list backed
                            // by that array.
                            watchlist = Arrays.asList(response);
                            createBroadcastEventWithExtraKeyValue(UserEvent.UPDATED_WATCHLIST, ApiUserFacade.USER_INTENT_KEY_COUNT, watchlist.size());
                        }
                        if (successListener != null) {
                            successListener.onResponse(watchlist);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorListener != null) {
                            errorListener.onErrorResponse(error);
                        }
                    }
                });
        request.setShouldCache(false);
        request.setTag(ApiUserFacade.UserRequestType.USER_GET_WATCHLIST);
        parent.queue(request);
    }

    /**
     * Posts one program as a watchlist entry with its start and notification times, channel id,
     * source and excluded_device, each sent as a decimal string. There is no callback; on success
     * a forced watchlist refetch updates the cache and broadcasts the new count.
     */
    public void addToWatchlist(String programId, long startTime, long notificationTime, int excludedDevice, int channelId) {
        if (!hasUser()) {
            return;
        }
        Map<String, String> parameters = new HashMap<>();
        parameters.put("pid", programId);
        parameters.put("start", Long.toString(startTime));
        parameters.put("notification",  Long.toString(notificationTime));
        parameters.put("source",  "android");
        parameters.put("cid",  Integer.toString(channelId));
        parameters.put("excluded_device", Integer.toString(excludedDevice));

        Map<String, String> headers = new HashMap<>();
        headers.put("token", activeUser.getToken());

        JSONObjectSimpleRequest request = new JSONObjectSimpleRequest<>(
                Request.Method.POST,
                "https://api.example/user-v5/watchlist",
                parameters,
                headers,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        getWatchlist(true, null, null);
                    }

                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }

                },
                null);
        request.setShouldCache(false);
        request.setTag(ApiUserFacade.UserRequestType.USER_ADD_TO_WATCHLIST);
        parent.queue(request);
    }

    public void removeFromWatchlist(String programId, long startTime) {
        if (!hasUser()) {
            return;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("token", activeUser.getToken());
        // The program id and start time are formatted as path segments; for example, id abc with
        // start 1500 gives a path ending in abc/1500.
        String requestUrl = String.format("https://api.example/user-v5/watchlist/%s/%s", programId, startTime);
        JSONObjectSimpleRequest request = new JSONObjectSimpleRequest<>(
                Request.Method.DELETE,
                requestUrl,
                null,
                headers,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Like the add path, success only triggers a forced refetch, which
                        // replaces the cache and broadcasts the new count.
                        getWatchlist(true, null, null);
                    }

                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }

                },
                null);
        request.setShouldCache(false);
        request.setTag(ApiUserFacade.UserRequestType.USER_REMOVE_FROM_WATCHLIST);
        parent.queue(request);
    }

    /**
     * Uses the same caching rule as getWatchlist: a list under 30 minutes old and not forced is
     * returned synchronously from the cache. Unlike getWatchlist it does not cancel earlier follow
     * fetches, so overlapping calls each complete and the last response to arrive sets the cache.
     */
    public void getFollowedSeries(boolean force, final Response.Listener<List<Follows>> successListener, final Response.ErrorListener errorListener) {
        if (!hasUser()) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError());
            }
            return;
        }
        if (((System.currentTimeMillis() - this.followedRefreshed) / 1000 / 60 < CACHE_EXPIRES_MINUTES && !force) && this.followedSeries != null) {
            successListener.onResponse(this.followedSeries);
            return;
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("token", activeUser.getToken());
        // Zeroed before queuing for the same reason as in getWatchlist, so a call made mid-fetch
        // refetches instead of serving the old list.
        this.followedRefreshed = 0;
        GsonRequest request = new GsonRequest<>(
                "https://api.example/user-v5/follows",
                Follows[].class,
                headers,
                new Response.Listener<Follows[]>() {
                    @Override
                    public void onResponse(Follows[] response) {
                        followedRefreshed = System.currentTimeMillis();
                        // A null body becomes an empty list and a broadcast count of 0, which
                        // getFollowedSeriesCount then reports as 0.
                        if (response == null) {
                            followedSeries = new ArrayList<>();
                            createBroadcastEventWithExtraKeyValue(UserEvent.UPDATED_FOLLOWED_SERIES, ApiUserFacade.USER_INTENT_KEY_COUNT, 0);
                        } else {
                            followedSeries = Arrays.asList(response);
                            createBroadcastEventWithExtraKeyValue(UserEvent.UPDATED_FOLLOWED_SERIES, ApiUserFacade.USER_INTENT_KEY_COUNT, followedSeries.size());
                        }
                        if (successListener != null) {
                            successListener.onResponse(followedSeries);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorListener != null) {
                            errorListener.onErrorResponse(error);
                        }
                    }
                });
        request.setShouldCache(false);
        request.setTag(ApiUserFacade.UserRequestType.USER_GET_FOLLOWS);
        parent.queue(request);
    }

    /**
     * The mode is sent in its toString form. Success refetches both follows and watchlist with
     * force, so both caches and both broadcasts reflect the change.
     */
    public void addSeriesToFollowed(long seriesId, FollowMode mode) {
        if (!hasUser()) {
            return;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("token", activeUser.getToken());
        Map<String, String> parameters = new HashMap<>();
        parameters.put("mode", mode.toString());
        JSONObjectSimpleRequest request = new JSONObjectSimpleRequest<>(
                Request.Method.POST,
                String.format("https://api.example/user-v5/follows/%s", seriesId),
                parameters,
                headers,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        getFollowedSeries(true, null, null);
                        getWatchlist(true, null, null);
                    }

                },
                null,
                null);
        request.setShouldCache(false);
        request.setTag(ApiUserFacade.UserRequestType.USER_FOLLOW);
        parent.queue(request);
    }

    /**
     * Mirrors addSeriesToFollowed with DELETE and no parameters, and the series id is formatted
     * into the path.
     */
    public void removeSeriesFromFollowed(long seriesId) {
        if (!hasUser()) {
            return;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("token", activeUser.getToken());
        JSONObjectSimpleRequest request = new JSONObjectSimpleRequest<>(
                Request.Method.DELETE,
                String.format("https://api.example/user-v5/follows/%s", seriesId),
                null,
                headers,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        getFollowedSeries(true, null, null);
                        getWatchlist(true, null, null);
                    }

                },
                null,
                null);
        request.setShouldCache(false);
        request.setTag(ApiUserFacade.UserRequestType.USER_UNFOLLOW);
        parent.queue(request);
    }

    /**
     * Registers a push device token and returns the server-assigned id through successListener. An
     * id above 0 from an earlier registration is sent back as device_id, while the default -1 or 0
     * omits it.
     */
    public void addDevice(String deviceToken, final Response.Listener<Integer> successListener, final Response.ErrorListener errorListener) {
        if (!hasUser()) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError());
            }
            return;
        }
        Map<String, String> parameters = new HashMap<>();
        parameters.put("device_token", deviceToken);
        parameters.put("device_type", "android");
        int currentDeviceId = activeUser.getCurrentDeviceId();
        if (currentDeviceId > 0) {
            parameters.put("device_id", Integer.toString(currentDeviceId));
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("token", activeUser.getToken());

        JSONObjectSimpleRequest request = new JSONObjectSimpleRequest<>(
                Request.Method.POST,
                "https://api.example/user-v5/devices",
                parameters,
                headers,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The new id is stored on the user and persisted before the listener
                            // fires, so the next addDevice call sends it. If reading the id throws
                            // JSONException, the error goes to errorListener as a VolleyError and
                            // the stored id is unchanged.
                            int newDeviceId = ModelHelper.getCorrectIntegerValueFromJson(response, "id");
                            activeUser.setCurrentDeviceId(newDeviceId);
                            saveLocalUser();
                            if (successListener != null) {
                                successListener.onResponse(newDeviceId);
                            }
                        } catch (JSONException error) {
                            if (errorListener != null) {
                                errorListener.onErrorResponse(new VolleyError(error));
                            }
                        }
                    }
                },
                errorListener,
                null);
        request.setShouldCache(false);
        request.setTag(ApiUserFacade.UserRequestType.USER_ADD_DEVICE);
        parent.queue(request);
    }

    /**
     * Scans the cached follows; the first entry whose series id matches and whose mode equals one
     * of the four known strings, ignoring case, decides the result, for example "New_On" gives
     * NEW_ON. An entry with a null or other mode is skipped and the scan continues, so such a
     * series, like an unknown one, yields NOT_FOLLOWED.
     */
    public FollowMode getFollowModeForSeries(long seriesId) {
        for (Follows f : this.followedSeries) {
            if (f.seriesId == seriesId) {
                if (f.mode != null && f.mode.equalsIgnoreCase("new_on")) {
                    return FollowMode.NEW_ON;
                }
                if (f.mode != null && f.mode.equalsIgnoreCase("new_off")) {
                    return FollowMode.NEW_OFF;
                }
                if (f.mode != null && f.mode.equalsIgnoreCase("all_on")) {
                    return FollowMode.ALL_ON;
                }
                if (f.mode != null && f.mode.equalsIgnoreCase("all_off")) {
                    return FollowMode.ALL_OFF;
                }
            }
        }
        return FollowMode.NOT_FOLLOWED;
    }

    /**
     * True only for a cached entry with a non-zero notify flag, the same program id, and a start
     * time equal to the argument either directly or after multiplying the stored value by 1000;
     * for example, stored 1500 matches 1500 or 1500000. It reads only the cache, so the result is
     * as fresh as the last watchlist fetch.
     */
    public boolean programHasAlert(String programId, long startTime) {
        for (Watchlist w : this.watchlist) {
            if (w.notify != 0 && w.programId.equals(programId) && (w.startTime == startTime || w.startTime*1000L == startTime)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a local broadcast on the facade's user action with the event name under the general
     * key. The optional extra is typed by its runtime class, and a value of any other type is left
     * out while the event is still sent.
     */
    private void createBroadcastEventWithExtraKeyValue(UserEvent event, String key, Object value) {
        Intent intent = new Intent(ApiUserFacade.USER_INTENT_BROADCAST);
        intent.putExtra(ApiUserFacade.USER_INTENT_KEY_GENERAL, event.toString());

        // Add the respective content
        if (key != null && value != null) {
            if (value instanceof Integer) {
                intent.putExtra(key, (int) value);
            } else if (value instanceof String) {
                intent.putExtra(key, (String) value);
            } else if (value instanceof Long) {
                intent.putExtra(key, (long) value);
            } else if (value instanceof Double) {
                intent.putExtra(key, (double) value);
            } else if (value instanceof Float) {
                intent.putExtra(key, (float) value);
            }
        }

        // LocalBroadcastManager delivers only inside this app process, to receivers registered for
        // the same action.
        LocalBroadcastManager.getInstance(this.applicationContext).sendBroadcast(intent);
    }
}

/*
 * Builds and queues HTTP GET requests for broadcast data: a provider overview, one channel's
 * listing, filter and free-text searches, and the broadcasts of a program or a series. Each public
 * method formats an endpoint URL and wraps the caller's success listener so a null listener is
 * ignored. It also overrides handleResponse to turn the JSON body into a model, logging parse
 * errors and returning null or a partial list. Every request goes through the parent facade's
 * shared queue, which applies one retry policy. getOverview and getChannelBroadcasts tag their
 * requests with this object, which is what cancelAll matches on. The search, program and series
 * calls read the token or provider id from the user held by ApiUserFacade.
 */
package com.ralnoren.android.api;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnoren.android.api.model.broadcast.FilterModel;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.model.broadcast.SearchModel;
import com.ralnoren.android.api.model.broadcast.SeriesBroadcastsModel;
import com.ralnoren.android.api.model.channel.ChannelBroadcastsModel;
import com.ralnoren.android.api.model.channel.OverviewModel;
import com.ralnoren.android.api.requests.JSONArraySimpleRequest;
import com.ralnoren.android.api.requests.JSONObjectSimpleRequest;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.util.AnalyticsHelper;
import com.ralnoren.android.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiBroadcast {

    /**
     * The facade that owns the shared queue; queue() sends every request built here, and cancelAll
     * reaches the queue through it.
     */
    private ApiFacade parent;

    ApiBroadcast(ApiFacade parent) {
        this.parent = parent;
    }

    /**
     * Get the broadcast overview of a provider at the specified time.
     */
    public void getOverview(long time, String providerId, final Response.Listener<OverviewModel> successListener, Response.ErrorListener errorListener) {
        // Convert milliseconds to seconds, rounded down to the whole minute
        long roundedTime = time / 1000 / 60 * 60;

        Logger.i("ApiService :: broadcast.getOverview :: " + roundedTime);

        // Worked example of the rounding above: 125,500 ms gives 125 s, then 2 whole minutes, then
        // 120. Any time within the same minute therefore produces the same URL, and Volley keys
        // its cache by URL.
        JSONArraySimpleRequest<OverviewModel> request = new JSONArraySimpleRequest<OverviewModel>(Request.Method.GET, String.format(ApiFacade.URL_BROADCASTS_OVERVIEW, providerId, roundedTime), null, null, new Response.Listener<OverviewModel>() {
            @Override
            public void onResponse(OverviewModel response) {
                if(successListener != null) {
                    successListener.onResponse(response);
                }
            }
        }, errorListener, null) {
            // On a JSONException the error is logged and this returns null in place of a model.
            @Override
            protected OverviewModel handleResponse(JSONArray response) {
                OverviewModel result = null;
                try {
                    result = OverviewModel.fromJSONArray(response);
                } catch (JSONException e) {
                    Logger.e("ApiService :: broadcast.getOverview :: JSON Parse Exception ", e);
                    e.printStackTrace();
                }
                return result;
            }
        };
        // RequestQueue.cancelAll(tag) matches requests whose tag is this object, so this line is
        // what lets cancelAll drop the request.
        request.setTag(this);
        parent.queue(request);
    }

    /**
     * Get broadcasts for a single channel between two times.
     */
    public void getChannelBroadcasts(final Context context, final Integer channelId, long startTime, long endTime, final Response.Listener<ChannelBroadcastsModel> successListener, Response.ErrorListener errorListener) {

        // Convert milliseconds to seconds, rounded down to the whole minute
        long fromTime = startTime / 1000 / 60;
        // Both ends get the same rounding down, so a partial last minute is cut off. Example:
        // 125,500 ms and 239,999 ms become 120 and 180.
        fromTime = fromTime * 60;
        long toTime = endTime / 1000 / 60;
        toTime = toTime * 60;

        Logger.i("ApiService :: broadcast.getChannelBroadcasts :: channel " + channelId + " from " + fromTime + " to " + toTime);

        JSONObjectSimpleRequest<ChannelBroadcastsModel> request = new JSONObjectSimpleRequest<ChannelBroadcastsModel>(Request.Method.GET, String.format(ApiFacade.URL_BROADCASTS_CHANNEL, channelId, fromTime, toTime), null, null, new Response.Listener<ChannelBroadcastsModel>() {
            @Override
            public void onResponse(ChannelBroadcastsModel response) {
                if(successListener != null) {
                    successListener.onResponse(response);
                }
            }
        }, errorListener, null) {
            @Override
            protected ChannelBroadcastsModel handleResponse(JSONObject response) {
                ChannelBroadcastsModel result = null;
                try {
                    result = ChannelBroadcastsModel.fromJSONObject(response);
                } catch (JSONException e) {
                    Logger.e("ApiService :: broadcast.getChannelBroadcasts :: JSON Parse Exception ", e);
                    // The context is used only here, to record a failed channel download in
                    // analytics before null is returned.
                    AnalyticsHelper.trackEvent(context, "Download", "Channel", "Failed", null);
                    e.printStackTrace();
                }
                return result;
            }
        };

        // Tagged like getOverview, so cancelAll also drops pending channel requests.
        request.setTag(this);
        parent.queue(request);
    }

    /**
     * Search for broadcasts matching filter terms; used in the filtered overview.
     */
    public void getFilterBroadcasts(final Context context, String type, String filter, String providerId, long startTime, long endTime, final Response.Listener<FilterModel> successListener, Response.ErrorListener errorListener) {

        Logger.i("ApiService :: broadcast.getFilterBroadcasts :: type " + type);

        // The times here are only cut to whole seconds, not to minutes, so 125,500 ms becomes 125.
        // Type, filter and provider id are inserted into the path as given.
        String url = String.format(ApiFacade.URL_BROADCASTS_FILTER, type, filter, providerId, startTime / 1000, endTime / 1000);
        JSONArraySimpleRequest<FilterModel> request = new JSONArraySimpleRequest<FilterModel>(Request.Method.GET, url, null, null, new Response.Listener<FilterModel>() {
            @Override
            public void onResponse(FilterModel response) {
                if(successListener != null) {
                    successListener.onResponse(response);
                }
            }
        }, errorListener, null) {
            @Override
            protected FilterModel handleResponse(JSONArray response) {
                FilterModel result = null;
                try {
                    result = FilterModel.fromJSONArray(response);
                } catch (JSONException e) {
                    // A parse failure is logged and counted in analytics under the Filter label,
                    // and null is returned.
                    Logger.e("ApiService :: broadcast.getFilterBroadcasts :: JSON Parse Exception ", e);
                    AnalyticsHelper.trackEvent(context, "Download", "Filter", "Failed", null);
                    e.printStackTrace();
                }
                return result;
            }
        };
        parent.queue(request);
    }

    /**
     * Search for broadcasts matching free text query.
     */
    public void getSearchBroadcasts(String query, final Response.Listener<SearchModel> successListener, Response.ErrorListener errorListener) {
        Logger.i("ApiService :: broadcast.getSearchBroadcasts :: query " + query);

        // A null, empty or whitespace-only query sends nothing. It is reported at once to
        // errorListener as a VolleyError, and if there is no errorListener the call does nothing
        // at all.
        if (query != null && query.trim().length() > 0) {
            // Setting a query on an empty Uri percent-encodes the text and yields '?' followed by
            // it, and substring(1) drops the '?'. Example: ' tv news ' trims to 'tv news', builds
            // '?tv%20news' and leaves 'tv%20news' for the path.
            Uri.Builder builder = Uri.parse("").buildUpon();
            builder.query(query.trim());
            String safeUrlParam = builder.build().toString().substring(1);

            Map<String, String> params = new HashMap<String, String>();
            // The user's token goes in the params map handed to the request, not in the URL, so a
            // current user must exist in ApiUserFacade.
            params.put("token", ApiUserFacade.getInstance().getUser().getToken());

            JSONArraySimpleRequest request = new JSONArraySimpleRequest<SearchModel>(Request.Method.GET, String.format(ApiFacade.URL_BROADCASTS_SEARCH, safeUrlParam), null, params, new Response.Listener<SearchModel>() {
                @Override
                public void onResponse(SearchModel response) {
                    if(successListener != null) {
                        successListener.onResponse(response);
                    }
                }
            }, errorListener, null) {
                @Override
                protected SearchModel handleResponse(JSONArray response) {
                    SearchModel result = null;
                    try {
                        result = SearchModel.fromJSONArray(response);
                    } catch (JSONException e) {
                        Logger.e("ApiService :: broadcast.getSearchBroadcasts :: JSON Parse Exception ", e);
                        e.printStackTrace();
                    }
                    return result;
                }
            };
            parent.queue(request);
        } else if (errorListener != null) {
            errorListener.onErrorResponse(new VolleyError("No search query entered."));
        }
    }

    /**
     * Get the broadcasts of one program for the user's provider.
     */
    public void getProgramBroadcasts(String programId, final Response.Listener<ArrayList<ProgramModel>> successListener, Response.ErrorListener errorListener) {

        // The provider comes from the current user, not from an argument, so results follow
        // whatever provider the user has set.
        String providerId = ApiUserFacade.getInstance().getUser().getProviderId();

        String url = String.format(ApiFacade.URL_BROADCASTS_PROGRAM, programId, providerId);
        JSONObjectSimpleRequest<ArrayList<ProgramModel>> request = new JSONObjectSimpleRequest<ArrayList<ProgramModel>>(Request.Method.GET, url, null, null, new Response.Listener<ArrayList<ProgramModel>>() {
            @Override
            public void onResponse(ArrayList<ProgramModel> response) {
                if(successListener != null) {
                    successListener.onResponse(response);
                }
            }
        }, errorListener, null) {
            @Override
            protected ArrayList<ProgramModel> handleResponse(JSONObject response) {
                // Unlike the other parsers, this one never returns null. A missing 'broadcasts'
                // key gives an empty list, and each entry that fails to parse is logged and
                // skipped, so the list may be partial. Example: three entries with the second
                // malformed give a two-item list.
                ArrayList<ProgramModel> result = new ArrayList<ProgramModel>();
                JSONArray broadcastsArray = null;
                try {
                    broadcastsArray = response.getJSONArray("broadcasts");
                } catch (JSONException e) {
                    Logger.e("ApiService :: broadcast.getProgramBroadcasts :: JSON Parse Exception ", e);
                }
                if (broadcastsArray != null) {
                    for (int i = 0; i < broadcastsArray.length(); i++) {
                        try {
                            result.add(ProgramModel.fromJSONObject(broadcastsArray.getJSONObject(i)));
                        } catch (JSONException e) {
                            Logger.e("ApiService :: broadcast.getProgramBroadcasts :: JSON Parse Exception ", e);
                            e.printStackTrace();
                        }
                    }
                }
                return result;
            }
        };
        parent.queue(request);
    }

    /**
     * Get the broadcasts of one series for the user's provider, sorted by start time.
     */
    public void getSeriesBroadcasts(long seriesId, final Response.Listener<SeriesBroadcastsModel> successListener, Response.ErrorListener errorListener) {

        String providerId = ApiUserFacade.getInstance().getUser().getProviderId();

        String url = String.format(ApiFacade.URL_BROADCASTS_SERIES, seriesId, providerId);
        JSONArraySimpleRequest<SeriesBroadcastsModel> request = new JSONArraySimpleRequest<SeriesBroadcastsModel>(Request.Method.GET, url, null, null, new Response.Listener<SeriesBroadcastsModel>() {
            @Override
            public void onResponse(SeriesBroadcastsModel response) {
                if(successListener != null) {
                    successListener.onResponse(response);
                }
            }
        }, errorListener, null) {
            @Override
            protected SeriesBroadcastsModel handleResponse(JSONArray response) {
                SeriesBroadcastsModel result = null;
                try {
                    result = SeriesBroadcastsModel.fromJSONArray(response);
                    // Sorts the filtered list in place by programStart, earliest first.
                    // Collections.sort is stable, so broadcasts with equal starts keep their
                    // parsed order. The comparator compares rather than subtracts, so no
                    // difference can overflow.
                    Collections.sort(result.getFiltered(), new Comparator<SeriesBroadcastsModel.Broadcast>() {
                        @Override
                        public int compare(SeriesBroadcastsModel.Broadcast lhs, SeriesBroadcastsModel.Broadcast rhs) {
                            if (lhs.programStart < rhs.programStart) {
                                return -1;
                            } else if (lhs.programStart > rhs.programStart) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    });
                } catch (JSONException e) {
                    Logger.e("ApiService :: broadcast.getSeriesBroadcasts :: JSON Parse Exception ", e);
                    e.printStackTrace();
                }
                return result;
            }
        };
        parent.queue(request);
    }

    /**
     * Cancels queued or in-flight requests on the shared queue whose tag is this instance;
     * requests from getOverview and getChannelBroadcasts carry that tag.
     */
    public void cancelAll() {
        Logger.i("ApiService :: broadcast.cancelAll");
        parent.getRequestQueue().cancelAll(this);
    }
}

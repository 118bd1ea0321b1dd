/*
 * Fetches one series' metadata with an HTTP GET and gives the parsed SeriesModel to the caller's
 * listener. getSeriesInfo builds a JSONObjectSimpleRequest whose handleResponse override turns the
 * JSON body into a SeriesModel, then passes the request to the parent ApiFacade's queue. cancelAll
 * asks the parent's request queue to cancel the requests whose tag is this instance.
 */
package com.ralnoren.android.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.ralnoren.android.api.model.series.SeriesModel;
import com.ralnoren.android.api.requests.JSONObjectSimpleRequest;
import com.ralnoren.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiSeries {

    private ApiFacade parent;

    ApiSeries(ApiFacade parent) {
        this.parent = parent;
    }

    public void getSeriesInfo(final long seriesId, final Response.Listener<SeriesModel> successListener, Response.ErrorListener errorListener) {
        Logger.i("ApiService :: series.getSeriesInfo :: seriesId " + seriesId);

        // %s prints the long id in decimal, so an id of 42 gives a URL ending in /series/42.
        String url = String.format("https://api.tvguide.example/v2/meta/series/%s", seriesId);
        JSONObjectSimpleRequest request = new JSONObjectSimpleRequest<SeriesModel>(Request.Method.GET, url, null, null, new Response.Listener<SeriesModel>() {
            @Override
            public void onResponse(SeriesModel response) {
                // The null check lets callers pass no success listener, in which case the parsed
                // result is dropped.
                if (successListener != null) {
                    successListener.onResponse(response);
                }
            }
        }, errorListener, null) {
            @Override
            protected SeriesModel handleResponse(JSONObject json) {
                // If parsing throws, the failure is only logged and null is returned from here
                // instead of an exception leaving the method.
                SeriesModel series = null;
                try {
                    series = SeriesModel.fromJSONObject(json);
                } catch (JSONException e) {
                    Logger.e("ApiService :: series.getSeriesInfo :: JSON Parse Exception ", e);
                    e.printStackTrace();
                }
                return series;
            }
        };

        parent.queue(request);
    }

    public void cancelAll() {
        Logger.i("ApiService :: broadcast.cancelAll");
        parent.getRequestQueue().cancelAll(this);
    }

}

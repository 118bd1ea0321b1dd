/*
 * Calls a public geocoding service in two ways. One request turns a device location into a
 * LocationsModel. The other turns a postal code into a Location with only latitude and longitude
 * set. Both queue through the shared facade, ignore a null success listener, and return null from
 * parsing when the expected JSON is missing.
 */
package com.ralnoren.android.api;

import android.location.Location;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.ralnoren.android.api.model.ModelHelper;
import com.ralnoren.android.api.model.broadcast.LocationsModel;
import com.ralnoren.android.api.requests.JSONObjectSimpleRequest;
import com.ralnoren.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiLocation {

    private ApiFacade parent;

    ApiLocation(ApiFacade parent) {
        this.parent = parent;
    }

    /**
     * Cancels requests on the shared queue whose tag is this instance.
     */
    public void cancelAll() {
        Logger.i("ApiLocation :: channel.cancelAll");
        parent.getRequestQueue().cancelAll(this);
    }

    public void getLocationsModel (Location location, final Response.Listener<LocationsModel> successListener, Response.ErrorListener errorListener) {
        // Coordinates are inserted with %s, so they appear in Double.toString form; 59.33 and
        // 18.06 give latlng=59.33,18.06.
        String url = String.format(ApiFacade.URL_GOOGLE_API_LOCATIONS, location.getLatitude(), location.getLongitude());

        JSONObjectSimpleRequest<LocationsModel> request = new JSONObjectSimpleRequest<LocationsModel>(Request.Method.GET, url, null, null, new Response.Listener<LocationsModel>() {
            @Override
            public void onResponse(LocationsModel response) {
                if (successListener != null) {
                    successListener.onResponse(response);
                }
            }
        }, errorListener, null) {
            @Override
            protected LocationsModel handleResponse(JSONObject response) {
                // A JSONException from LocationsModel.fromJSONObject is logged and leaves this
                // null.
                LocationsModel result = null;
                try {
                    result = LocationsModel.fromJSONObject(response);
                } catch (JSONException e) {
                    Logger.e("ApiService :: location.getLocationsModel :: JSON Parse Exception ", e);
                }
                return result;
            }
        };
        parent.queue(request);
    }

    /**
     * The zip code is inserted URL-encoded, without trimming; a space becomes %20.
     */
    public void getLocationForZip(String zipCode, final Response.Listener<Location> successListener, Response.ErrorListener errorListener) {
        // Uri.encode also escapes characters such as '/' and '&', so the code cannot add extra
        // query parameters to the URL.
        String url = String.format(ApiFacade.URL_GOOGLE_API_ZIP_LOCATION, Uri.encode(zipCode));

        JSONObjectSimpleRequest<Location> request = new JSONObjectSimpleRequest<Location>(Request.Method.GET, url, null, null, new Response.Listener<Location>() {
            @Override
            public void onResponse(Location response) {
                if (successListener != null) {
                    successListener.onResponse(response);
                }
            }
        }, errorListener, null) {
            @Override
            protected Location handleResponse(JSONObject response) {
                Location result = null;
                try {
                    // A missing 'results', 'geometry' or 'location' key throws JSONException,
                    // which is logged below and leaves result null.
                    JSONArray results = response.getJSONArray("results");
                    // An empty results array leaves result null; only the first result is ever
                    // read.
                    if (results != null && results.length() > 0) {
                        JSONObject firstObject = results.getJSONObject(0);
                        JSONObject geometry = firstObject.getJSONObject("geometry");
                        if (geometry != null) {
                            JSONObject location = geometry.getJSONObject("location");
                            if (location != null) {
                                double lat = ModelHelper.getCorrectDoubleValueFromJson(location, "lat");
                                double lng = ModelHelper.getCorrectDoubleValueFromJson(location, "lng");
                                // A latitude or longitude of exactly 0 counts as no answer.
                                // Example: a point at (0, 12.5) returns null.
                                if (lat != 0 && lng != 0) {
                                    // The Location gets an empty provider name and only its
                                    // latitude and longitude set.
                                    result = new Location("");
                                    result.setLatitude(lat);
                                    result.setLongitude(lng);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    Logger.e("ApiService :: location.getLocationForZip :: JSON Parse Exception ", e);
                }
                return result;
            }
        };
        parent.queue(request);
    }

}

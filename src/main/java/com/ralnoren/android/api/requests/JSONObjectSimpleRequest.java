/*
 * Volley request for a JSON object body that works like the array variant: the body is parsed,
 * converted by handleResponse into the listener's type and kept in returnObject, which
 * JSONSimpleRequest.deliverResponse hands to the listener in place of the parsed object.
 */
package com.ralnoren.android.api.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import org.json.JSONObject;

public class JSONObjectSimpleRequest<T> extends JSONSimpleRequest<JSONObject, T> {

    public JSONObjectSimpleRequest(int method, String url, Map<String, String> postParameters, Map<String, String> headers, Response.Listener<T> listener, Response.ErrorListener error, SimpleRequest.ExceptionListener exceptionListener) {
        super(method, url, postParameters, headers, listener, error, exceptionListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        JSONObject jsonResponse;
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // A zero-length body yields an empty JSONObject, so a success response without a body
            // still counts as success; malformed text or an unknown charset becomes a VolleyError
            // wrapping the exception.
            if (json.length() == 0) {
                jsonResponse = new JSONObject();
            } else {
                jsonResponse = new JSONObject(json);
            }
        } catch (Exception e) {
            return Response.error(new VolleyError(e));
        }

        returnObject = handleResponse(jsonResponse);
        if (returnObject == null) {
            VolleyError error = new VolleyError(new NullPointerException());
            return Response.error(error);
        }

        return Response.success(jsonResponse, HttpHeaderParser.parseCacheHeaders(response));

    }

    /**
     * The default conversion is an unchecked cast of the object to T; an override that returns
     * null makes the request fail.
     */
    protected T handleResponse(JSONObject response) {
        return (T) response;
    }
}

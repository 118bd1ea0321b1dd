/*
 * Volley request whose body is parsed as a JSON array and converted once, during Volley's parsing
 * step, into the result type handed to the listener. parseNetworkResponse stores the converted
 * value in the inherited returnObject, and JSONSimpleRequest.deliverResponse later delivers that
 * value instead of the parsed array.
 */
package com.ralnoren.android.api.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import org.json.JSONArray;

public class JSONArraySimpleRequest<T> extends JSONSimpleRequest<JSONArray, T> {

    public JSONArraySimpleRequest(int method, String url, Map<String, String> postParameters, Map<String, String> headers, Response.Listener<T> listener, Response.ErrorListener error, SimpleRequest.ExceptionListener exceptionListener) {
        super(method, url, postParameters, headers, listener, error, exceptionListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        JSONArray jsonResponse;
        try {
            // Decodes the body with the charset named in the response headers; an empty body
            // becomes an empty array instead of a parse error.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            if (json.length() == 0) {
                jsonResponse = new JSONArray();
            } else {
                jsonResponse = new JSONArray(json);
            }
        } catch (Exception e) {
            return Response.error(new VolleyError(e));
        }

        // By default handleResponse casts the array itself to T; a null result is turned into an
        // error response wrapping a NullPointerException.
        returnObject = handleResponse(jsonResponse);
        if (returnObject == null) {
            VolleyError error = new VolleyError(new NullPointerException());
            return Response.error(error);
        }

        return Response.success(jsonResponse, HttpHeaderParser.parseCacheHeaders(response));

    }

    protected T handleResponse(JSONArray response) {
        return (T) response;
    }
}

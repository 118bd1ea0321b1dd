/*
 * Base for the JSON requests: it keeps a listener typed to the converted result V, passes null as
 * SimpleRequest's string listener, and delivers returnObject, which subclasses set while parsing.
 */
package com.ralnoren.android.api.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

public class JSONSimpleRequest<T, V> extends SimpleRequest<T> {

    protected V returnObject = null;

    private Response.Listener<V> listener = null;

    public JSONSimpleRequest(int method, String url, Map<String, String> postParameters, Map<String, String> headers, Response.Listener<V> listener, Response.ErrorListener error, SimpleRequest.ExceptionListener exceptionListener) {
        super(method, url, postParameters, headers, null, error, exceptionListener);
        this.listener = listener;
    }

    @Override
    protected void deliverResponse(T response) {
        // A missing listener or a conversion that produced nothing is reported through
        // deliverError instead of a success callback.
        if (listener == null || returnObject == null) {
            deliverError(new VolleyError(new NullPointerException()));
        } else {
            listener.onResponse(returnObject);
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        // Returns no response; both JSON subclasses override this with their own parsing.
        return null;
    }

}

/*
 * Volley request that sends caller-supplied POST parameters and headers, and reports success to a
 * string listener without passing the body on. Error handling runs in two steps: parseNetworkError
 * logs responses with status 400 or above and remembers the error, then deliverError sends that
 * remembered error to the ExceptionListener when one was given, otherwise to Volley's error
 * listener.
 */
package com.ralnoren.android.api.requests;

import android.accounts.NetworkErrorException;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnoren.android.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class SimpleRequest<T> extends Request<T> {

    private Response.Listener<String> listener;

    private Map<String, String> parameters = null;
    private Map<String, String> header = null;
    private ExceptionListener exceptionListener;
    /**
     * Set only by parseNetworkError; while it is null, deliverError falls back to the Volley error
     * listener.
     */
    private VolleyError exceptionError;

    public SimpleRequest(int method, String url, Map<String, String> postParameters, Map<String, String> headers, Response.Listener<String> listener, Response.ErrorListener error, ExceptionListener exceptionListener) {
        super(method, url, error);
        this.header = headers;
        this.parameters = postParameters;
        this.listener = listener;
        this.exceptionListener = exceptionListener;

        Logger.v("SimpleRequest created :: " + url);
    }

    @Override
    protected void deliverResponse(T response) {
        // The parsed result is ignored: the listener only learns that the request succeeded, and
        // receives an empty string.
        if (listener != null) {
            listener.onResponse("");
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        if (exceptionListener != null && exceptionError != null) {
            exceptionListener.onExceptionResponse(exceptionError);
        } else {
            super.deliverError(error);
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        // Succeeds with a null result and a null cache entry, so nothing from the body is kept or
        // cached.
        return Response.success(null, null);
    }

    /**
     * Post parameters for the request
     **/
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Supplied maps are returned as given; without them, Volley's defaults apply to both
        // parameters and headers.
        if (parameters != null) {
            return parameters;
        }
        return super.getParams();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (header != null) {
            return header;
        }
        return super.getHeaders();
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {

        if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.statusCode >= 400) {
            String errorMessage = null;
            try {
                // The logged message joins the request URL with the error body decoded as UTF-8.
                errorMessage = "URL: " + this.getUrl() + " :: Error: " + new String(volleyError.networkResponse.data, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
            Logger.e("JSONSimpleRequest :: parseNetworkError ", new NetworkErrorException(errorMessage));
        }

        if (volleyError != null) {
            // Keeps the original error for deliverError and passes it on, status code included.
            exceptionError = volleyError;
        } else {
            // Volley's base implementation returns its argument, so a null error stays null and
            // nothing is stored.
            return super.parseNetworkError(null);
        }

        return volleyError;
    }


    public interface ExceptionListener {
        void onExceptionResponse(VolleyError error);
    }

}

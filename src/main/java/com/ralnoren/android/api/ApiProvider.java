/*
 * Looks up the providers available for a postal code and parses the JSON array reply into a
 * ProviderModel. Whitespace is stripped from the code before it goes into the URL. A null code is
 * reported to the error listener at once, and no request is sent.
 */
package com.ralnoren.android.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnoren.android.api.model.broadcast.ProviderModel;
import com.ralnoren.android.api.requests.JSONArraySimpleRequest;
import com.ralnoren.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class ApiProvider {

    private ApiFacade parent;

    ApiProvider(ApiFacade parent) {
        this.parent = parent;
    }

    public void cancelAll() {
        Logger.i("ApiProvider :: channel.cancelAll");
        parent.getRequestQueue().cancelAll(this);
    }

    public void getProviderModel (String zip, final Response.Listener<ProviderModel> successListener, Response.ErrorListener errorListener) {

        // A null zip makes this call errorListener synchronously with a VolleyError wrapping a
        // NullPointerException, so errorListener has to be non-null in that case.
        if (zip != null) {
            // \s+ removes every run of whitespace, so '123 45' becomes '12345' and an all-space
            // code becomes empty.
            String url = String.format(ApiFacade.URL_PROVIDERS, zip.replaceAll("\\s+", ""));

            JSONArraySimpleRequest<ProviderModel> request = new JSONArraySimpleRequest<ProviderModel>(Request.Method.GET, url, null, null, new Response.Listener<ProviderModel>() {
                @Override
                public void onResponse(ProviderModel response) {
                    if (successListener != null) {
                        successListener.onResponse(response);
                    }
                }
            }, errorListener, null) {
                @Override
                protected ProviderModel handleResponse(JSONArray response) {
                    // A parse error is logged and leaves result null.
                    ProviderModel result = null;
                    try {
                        result = ProviderModel.fromJSONArray(response);
                    } catch (JSONException e) {
                        Logger.e("ApiService :: provider.getProviderModel :: JSON Parse Exception ", e);
                    }
                    return result;
                }
            };
            parent.queue(request);
        } else {
            errorListener.onErrorResponse(new VolleyError(new NullPointerException("Zip is null")));
        }
    }



}

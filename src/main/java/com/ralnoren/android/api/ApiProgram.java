/*
 * Fetches full metadata for one program. The program id is taken from the passed model. The
 * response is parsed with ProgramModel.fromJSONObject, and that result goes to the success
 * listener. A parse failure is logged and gives null.
 */
package com.ralnoren.android.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.requests.JSONObjectSimpleRequest;
import com.ralnoren.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiProgram {

    private ApiFacade parent;

    ApiProgram(ApiFacade parent) {
        this.parent = parent;
    }

    /**
     * Cancels requests on the shared queue whose tag is this instance.
     */
    public void cancelAll() {
        Logger.i("ApiService :: program.cancelAll");
        parent.getRequestQueue().cancelAll(this);
    }

    public void getProgramInfo(ProgramModel program, final Response.Listener<ProgramModel> successListener, Response.ErrorListener errorListener) {

        // program must be non-null, because its programId is read both for this log line and for
        // the URL.
        Logger.i("ApiService :: program.getProgramInfo :: programId " + program.programId);

        JSONObjectSimpleRequest<ProgramModel> request = new JSONObjectSimpleRequest<ProgramModel>(Request.Method.GET, String.format(ApiFacade.URL_PROGRAM_INFO, program.programId), null, null, new Response.Listener<ProgramModel>() {
            @Override
            public void onResponse(ProgramModel response) {
                if(successListener != null) {
                    successListener.onResponse(response);
                }
            }
        }, errorListener, null) {
            @Override
            protected ProgramModel handleResponse(JSONObject response) {
                ProgramModel result = null;
                try {
                    // The parsed model is a separate result returned from this method, not written
                    // into the program argument.
                    result = ProgramModel.fromJSONObject(response);
                } catch (JSONException e) {
                    Logger.e("ApiService :: program.getProgramInfo :: JSON Parse Exception ", e);
                    e.printStackTrace();
                }
                return result;
            }
        };
        parent.queue(request);
    }

}

package com.ralnoren.android.io.tasks;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnoren.android.api.user.ApiUserFacade;

/**
 * Makes sure a user with a token exists: signs in anonymously on the first run and refreshes a
 * stored user from the server (an anonymous login would fail for an existing user).
 */
public class AnonymousLoginOperation extends AdvancedOperation {

    @Override
    protected void run() {
        // Both branches share these listeners. The response body is ignored, and only the outcome
        // matters.
        Response.Listener<String> success = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                completed();
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure stops the whole run: the manager tells its listener and runs no later
                // operation.
                failed();
            }
        };
        if (ApiUserFacade.getInstance().hasUser()) {
            ApiUserFacade.getInstance().refreshUserInfo(success, error);
        } else {
            ApiUserFacade.getInstance().loginAnonymous(success, error);
        }
    }
}

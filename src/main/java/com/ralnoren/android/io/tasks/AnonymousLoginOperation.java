package com.ralnoren.android.io.tasks;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnoren.android.api.user.ApiUserFacade;

/**
 * Makes sure a user with a token exists: signs in anonymously on the first run and goes on at once
 * when a user is stored (an anonymous login would fail for an existing user).
 */
public class AnonymousLoginOperation extends AdvancedOperation {

    @Override
    protected void run() {
        if (ApiUserFacade.getInstance().hasUser()) {
            completed();
            return;
        }
        ApiUserFacade.getInstance().loginAnonymous(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                completed();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                failed();
            }
        });
    }
}

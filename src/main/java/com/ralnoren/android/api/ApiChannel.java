/*
 * Fetches a provider's channel list and marks each channel as selected or not, based on the
 * current user's channel selection. On request, it returns only the selected channels instead, in
 * the order the user chose, dropping ids the provider does not offer. Errors are passed on only
 * when an error listener was given.
 */
package com.ralnoren.android.api;

import android.util.SparseArray;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnoren.android.api.model.channel.Channel;
import com.ralnoren.android.api.requests.GsonRequest;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class ApiChannel {

    private ApiFacade parent;

    ApiChannel(ApiFacade parent) {
        this.parent = parent;
    }

    public void getListOfChannelsForProvider(String providerId, final boolean sortByUsersSelection, final Response.Listener<List<Channel>> successListener, final Response.ErrorListener errorListener) {

        String url = String.format(ApiFacade.URL_CHANNELS_ALL, providerId);
        GsonRequest<Channel[]> request = new GsonRequest<>(url, Channel[].class, null, new Response.Listener<Channel[]>() {
            @Override
            public void onResponse(Channel[] response) {
                // With no success listener, the response is dropped before any channel is marked.
                if (successListener == null) {
                    Logger.w("Calling ApiChannel.getListOfChannelsForProvider without a successlistener");
                    return;
                }

                LinkedHashSet<Integer> usersSelection = ApiUserFacade.getInstance().getUser().getChannelSelection();
                // Arrays.asList wraps the response array, so setting isSelected changes the parsed
                // Channel objects themselves.
                List<Channel> result = Arrays.asList(response);
                for (Channel channel : result) {
                    channel.isSelected = usersSelection.contains(channel.id);
                }

                if (!sortByUsersSelection) {
                    successListener.onResponse(result);
                    return;
                }

                // Channels are indexed by id so each selected id is a single lookup; if the
                // response repeats an id, the later channel wins.
                SparseArray<Channel> channelsById = new SparseArray<>();
                for(Channel current : result) {
                    channelsById.put(current.id, current);
                }

                // Keep only the user's selected channels, in the user's order
                result = new ArrayList<>();
                // LinkedHashSet iterates in insertion order, which sets the result order. Example:
                // a selection of 7, 3, 9 against channels 3, 5, 7 gives 7 then 3; 9 is skipped as
                // absent and 5 as unselected.
                Iterator<Integer> selectedIds = usersSelection.iterator();
                while(selectedIds.hasNext()) {
                    int currentId = selectedIds.next();
                    Channel current = channelsById.get(currentId);
                    if (current != null) {
                        result.add(current);
                    }
                }

                successListener.onResponse(result);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
            }
        });

        parent.queue(request);
    }

    public void cancelAll() {
        Logger.i("ApiService :: channel.cancelAll");
        parent.getRequestQueue().cancelAll(this);
    }
}

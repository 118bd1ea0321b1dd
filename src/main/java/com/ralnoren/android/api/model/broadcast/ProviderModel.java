/*
 * Parses a JSON array of provider segments into a list of ProviderSegment objects, each holding a
 * label, logo URL, key and its valid providers. The two nested classes only hold data;
 * fromJSONArray is the only code that fills them.
 */
package com.ralnoren.android.api.model.broadcast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProviderModel {


    //
    // Sub Classes! Provider + Segment
    //
    public static class Provider {
        public String channelsCount;
        public String providerId;
        public String label;
    }

    public static class ProviderSegment {
        public String label;
        public String logoUrl;
        public String key;
        public ArrayList<Provider> providers;

        public ProviderSegment()
        {
            providers = new ArrayList<>();
        }
    }


    //
    // Main Class
    //

    public ArrayList<ProviderSegment> providerSegments;

    public ProviderModel() {

        this.providerSegments = new ArrayList<>();

    }

    // JSON Array - parser
    public static ProviderModel fromJSONArray(JSONArray jsonArray) throws JSONException {

        ProviderModel mod = new ProviderModel();


        // Segments keep array order. optString returns "" for a missing key, and a segment is
        // added even when it has no valid providers.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject o = jsonArray.getJSONObject(i);
            ProviderSegment segment = new ProviderSegment();
            segment.key = o.optString("key");
            segment.label = o.optString("title");
            segment.logoUrl = o.optString("logo");

            JSONArray providersArray = o.optJSONArray("providers");

            if (providersArray != null) {


                for (int a = 0; a < providersArray.length(); a++) {
                    JSONObject providerObject= providersArray.getJSONObject(a);

                    // validate the provider
                    if (!providerObject.has("channels_count")
                            || !providerObject.has("provider_id")
                            || !providerObject.has("label"))
                    {
                        continue;

                    }

                    Provider prov = new Provider();
                    prov.providerId = providerObject.getString("provider_id");
                    prov.channelsCount = providerObject.getString("channels_count");
                    prov.label = providerObject.getString("label");

                    segment.providers.add(prov);


                }
            }

            mod.providerSegments.add(segment);


        }

        return mod;

    }
}

/*
 * Turns a JSON response of address results into a list of postal-code locations whose country
 * short name is SE. fromJSONObject walks the results array, keeps only results typed postal_code
 * but not postal_code_prefix, and builds a Location from each one's address_components. A Location
 * is added only when a postal code was found and the country matches. Location swallows its parse
 * errors, so a malformed result gives a partly filled Location that this check may then drop.
 */
package com.ralnoren.android.api.model.broadcast;

import com.ralnoren.android.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data structure representing location search results
 */
public class LocationsModel {

    public ArrayList<Location> locations = new ArrayList<Location>();

    public LocationsModel() {
    }

    public static LocationsModel fromJSONObject(JSONObject json) throws JSONException {
        LocationsModel model = new LocationsModel();

        // A missing results key throws JSONException out of the whole parse, while a result
        // without types is just skipped.
        JSONArray result = json.getJSONArray("results");

        for (int i = 0; i < result.length(); i++) {

            JSONObject resObj = result.getJSONObject(i);
            boolean hasTypes = resObj.has("types");

            if (hasTypes) {
                boolean isPostalCode = JSONArrayContainsString(resObj.getJSONArray("types"), "postal_code") &&
                        !JSONArrayContainsString(resObj.getJSONArray("types"), "postal_code_prefix");

                if (isPostalCode) {
                    Location loc = new Location(resObj);

                    // Both fields must be present, and the country must equal SE in any letter
                    // case.
                    if (loc.postalCode != null && loc.country != null && loc.country.equalsIgnoreCase("SE")) {
                        model.locations.add(loc);
                    }
                }
            }
        }

        return model;
    }

    /**
     * Stops at the first exact, case-sensitive match; an element whose getString throws is
     * skipped, and a null array or string gives false.
     */
    private static boolean JSONArrayContainsString(JSONArray array, String str) {
        boolean found = false;
        if (array != null && str != null) {

            for (int i = 0; i < array.length() && !found; i++) {
                try {
                    found = array.getString(i).equals(str);
                } catch (JSONException e) {
                }
            }
        }

        return found;
    }

    public static class Location {
        public String postalCode;
        public String postalCodePrefix;
        public String country;
        public String city;
        public String route;
        public String streetNumber;

        /**
         * Assigns one field per recognised component type; a later component of the same type
         * overwrites an earlier one.
         */
        public Location(JSONObject json) {

            try {
                JSONArray components = json.getJSONArray("address_components");

                // find postal code and country code in JSON object
                for (int i = 0; i < components.length(); i++) {

                    // cycle every component object
                    JSONObject component = components.getJSONObject(i);

                    // component types
                    JSONArray types = component.getJSONArray("types");

                    // check every type of component
                    for (int j = 0; j < types.length(); j++) {
                        String type = types.getString(j);

                        if (type.equals("postal_code")) {
                            this.postalCode = component.getString("long_name");

                            // For a spaced code the part before the first space becomes the
                            // prefix, e.g. "123 45" gives "123"; a code without a space leaves the
                            // prefix null.
                            if (this.postalCode.contains(" ")) {
                                this.postalCodePrefix = this.postalCode.split(" ")[0];
                            }
                        } else if (type.equals("country"))
                            this.country = component.getString("short_name");
                        else if (type.equals("sublocality"))
                            this.city = component.getString("long_name");
                        else if (type.equals("route"))
                            this.route = component.getString("long_name");
                        else if (type.equals("street_number"))
                            this.streetNumber = component.getString("long_name");
                    }
                }

            } catch (JSONException e) {
                // A JSONException stops parsing where it happened and keeps the fields already
                // set; the constructor itself never throws.
                Logger.e("LocationsModel.Location :: Failed to parse json ", e);
            }
        }
    }
}

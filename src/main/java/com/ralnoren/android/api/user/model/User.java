/*
 * Holds the signed-in account's profile, provider and channel choices, filled either through
 * setters or by updateWithJsonInfo, which reads a server JSON object through ModelHelper. Some
 * getters derive values rather than return raw state: the provider id maps "all" to "0", image
 * URLs are rewritten to https, and the coordinate getters start a zip-code location lookup while
 * both coordinates are zero. ChannelSelection is an ordered, duplicate-free set of channel ids
 * parsed from a comma list and joined back the same way. Ad-free status is kept as a seconds
 * timestamp compared against the current clock.
 */
package com.ralnoren.android.api.user.model;

import android.text.TextUtils;

import com.android.volley.Response;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.ModelHelper;
import com.ralnoren.android.util.Logger;

import java.util.LinkedHashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    /**
     * Starts as NONE until a constructor or updateWithJsonInfo assigns a type.
     */
    private UserType type = UserType.NONE;
    private String userId;
    private String token;
    private String created;
    private String zipCode;
    private String providerId;
    private String providerName;
    private String providerChannelsLabel;
    /**
     * Both coordinates default to 0, which initUserPosition takes to mean the position is still
     * unknown.
     */
    private float longitude;
    private float latitude;
    private int currentDeviceId;
    private String email;
    private String firstName;
    private String lastName;
    private String imageUrl;
    /**
     * Created once per user and changed in place by initWithStringArray, so callers holding this
     * set see later updates.
     */
    private ChannelSelection channelSelection = new ChannelSelection();
    /**
     * Seconds since the epoch, or 0 when the account has no ad-free period; compared against the
     * clock in isAdFree.
     */
    private double adFreeUntil;

    /**
     * The token is only set here; a null JSON object leaves every other field at its default. When
     * JSON is given, its type field overrides the type argument.
     */
    public User(UserType type, String token, JSONObject jsonObject) {
        this.token = token;
        this.type = type;
        if (jsonObject != null) {
            updateWithJsonInfo(jsonObject);
        }
    }

    public User(UserType type, String token) {
        this(type, token, null);
    }

    public String getToken() {
        return token;
    }

    public UserType getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getProviderId() {
        // The match ignores case, so "ALL" or "All" also come back as "0"; a null id stays null.
        if (providerId != null && providerId.equalsIgnoreCase("all")) {
            return "0";
        } else {
            return providerId;
        }
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getProviderChannelsLabel() {
        return providerChannelsLabel;
    }

    public void setProviderChannelsLabel(String providerChannelsLabel) {
        this.providerChannelsLabel = providerChannelsLabel;
    }

    public float getLongitude() {
        // A read can start a lookup whose result lands only when its listener runs, so the value
        // returned is whatever is stored at this moment.
        initUserPosition();
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public float getLatitude() {
        initUserPosition();
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    /**
     * Runs only while both coordinates are exactly 0 and the zip code is non-empty and neither "0"
     * nor "glbl" in any case. The listener stores the found location through the setters, so until
     * it runs the getters keep returning 0; a null location leaves them at 0 and the next getter
     * call asks again. No error listener is passed.
     */
    private void initUserPosition() {
        if (longitude == 0 && latitude == 0) {
            if (zipCode != null && zipCode.length() > 0 && !zipCode.equals("0") && !zipCode.equalsIgnoreCase
                    ("glbl")) {
                ApiFacade.getInstance().location.getLocationForZip(zipCode, new Response.Listener<android.location
                        .Location>() {
                    @Override
                    public void onResponse(android.location.Location location) {
                        if (location != null) {
                            setLongitude((float) location.getLongitude());
                            setLatitude((float) location.getLatitude());
                        }
                    }
                }, null);
            }
        }
    }

    public int getCurrentDeviceId() {
        return currentDeviceId;
    }

    public void setCurrentDeviceId(int currentDeviceId) {
        this.currentDeviceId = currentDeviceId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getImageUrl() {
        if (imageUrl != null) {
            // Rewrites the stored field as well as the returned value, so the conversion is
            // applied again on each later read.
            imageUrl = ModelHelper.correctHttpToHttps(imageUrl);
        }
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        // Null is stored as is; any other URL goes through the same https rewrite as the getter.
        this.imageUrl = (imageUrl != null ? ModelHelper.correctHttpToHttps(imageUrl) : imageUrl);
    }

    public ChannelSelection getChannelSelection() {
        return channelSelection;
    }

    /**
     * Values are read into locals first; the profile block and the channel list are applied next
     * and the top-level fields last, so a JSONException thrown while reading the profile leaves
     * user id, type, zip code and provider fields unchanged. The exception is logged, not
     * rethrown.
     */
    public void updateWithJsonInfo(JSONObject json) {
        try {
            String userId = ModelHelper.getCorrectStringValueFromJson(json, "usr_id");
            UserType type = UserType.fromString(ModelHelper.getCorrectStringValueFromJson(json, "type"));
            String created = ModelHelper.getCorrectStringValueFromJson(json, "created");
            String zipCode = ModelHelper.getCorrectStringValueFromJson(json, "zip_code");
            String providerId = ModelHelper.getCorrectStringValueFromJson(json, "provider_id");
            String providerName = ModelHelper.getCorrectStringValueFromJson(json, "p_label");
            String providerChannelsLabel = ModelHelper.getCorrectStringValueFromJson
                    (json, "p_channels_count");
            String selectedChannels = ModelHelper.getCorrectStringValueFromJson(json,
                    "selected_channels");

            // Without a profile object the name, email and image keep their earlier values, but
            // the ad-free timestamp is reset to 0.
            if (json.has("profile")) {
                JSONObject profile = json.getJSONObject("profile");
                String firstName = ModelHelper.getCorrectStringValueFromJson(profile, "first_name");
                String lastName = ModelHelper.getCorrectStringValueFromJson(profile, "last_name");
                String email = ModelHelper.getCorrectStringValueFromJson(profile, "email");
                String image = ModelHelper.correctHttpToHttps(ModelHelper.getCorrectStringValueFromJson(profile,
                        "image"));
                this.firstName = firstName;
                this.lastName = lastName;
                this.email = email;
                this.imageUrl = image;
                this.adFreeUntil = ModelHelper.getCorrectDoubleValueFromJson(profile, "ad_free_until");
            } else {
                this.adFreeUntil = 0.0d;
            }

            // A missing selected_channels value keeps the previous selection; a present one
            // replaces it entirely, e.g. "4,9" leaves exactly {4, 9}.
            if (selectedChannels != null) {
                channelSelection.initWithStringArray(selectedChannels.split(","));
            }

            this.userId = userId;
            this.type = type;
            this.created = created;
            this.zipCode = zipCode;
            this.providerId = providerId;
            this.providerName = providerName;
            this.providerChannelsLabel = providerChannelsLabel;
        } catch (JSONException e) {
            Logger.e("Failed to read user from json", e);
        }
    }

    public boolean isAdFree() {
        // Divides the millisecond clock by 1000 so seconds are compared with seconds: with
        // adFreeUntil 1000 and a clock of 999500 ms (999 s) the user is ad free, at 1000000 ms
        // not. The first check makes 0 and negatives false.
        return adFreeUntil > 0 && adFreeUntil > (System.currentTimeMillis() / 1000);
    }

    public String getAdFreeUntil() {
        // Uses Double's string form, so a timestamp such as 1500000000 becomes "1.5E9" and 0
        // becomes "0.0".
        return "" + adFreeUntil;
    }

    public void setAdFreeUntil(String adFreeUntil) {
        try {
            // Null throws NullPointerException and non-numeric text NumberFormatException; both
            // reset the value to 0, meaning not ad free.
            this.adFreeUntil = Double.parseDouble(adFreeUntil);
        } catch (Exception ex) {
            this.adFreeUntil = 0d;
        }
    }

    /**
     * A non-static inner set, so each instance belongs to a User; LinkedHashSet keeps
     * first-insertion order and drops repeats.
     */
    public class ChannelSelection extends LinkedHashSet<Integer> {

        public void initWithStringArray(String[] channelIds) {
            // Clearing first makes this a replace rather than a merge: input {" 5", "7", "5", "x",
            // ""} yields 5, 7.
            clear();
            for (String id : channelIds) {
                if (id != null && !id.trim().isEmpty()) {
                    // A space-padded id is read trimmed; a non-numeric one is skipped.
                    try {
                        add(Integer.parseInt(id.trim()));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }

        public String toCommaSeparatedString() {
            // Joins in insertion order with no spaces, so the set above gives "5,7" and an empty
            // set gives an empty string.
            return TextUtils.join(",", this);
        }
    }
}

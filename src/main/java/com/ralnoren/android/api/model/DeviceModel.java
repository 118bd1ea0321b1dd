/*
 * Holds a device's type, token and id read from a JSON object, with the type text mapped to a
 * DeviceType constant.
 */
package com.ralnoren.android.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceModel {
    public static final String DEVICE_TYPE = "type";
    public static final String DEVICE_TOKEN = "device_token";
    public static final String DEVICE_ID = "device_id";

    public DeviceType type;
    public String deviceToken;
    public String deviceId;

    /**
     * Each key is read through ModelHelper, so a missing or JSON-null key leaves that field null
     * and a numeric token or id becomes its decimal string.
     */
    public DeviceModel(JSONObject json) throws JSONException {
        type = DeviceType.fromString(ModelHelper.getCorrectStringValueFromJson(json, DEVICE_TYPE));
        deviceToken = ModelHelper.getCorrectStringValueFromJson(json, DEVICE_TOKEN);
        deviceId = ModelHelper.getCorrectStringValueFromJson(json, DEVICE_ID);
    }

    public enum DeviceType {
        UNKNOWN, ANDROID, IPHONE, IPAD;

        /**
         * Matches the constant names case-insensitively, so "android" or "Android" give ANDROID,
         * while null or any other text gives UNKNOWN.
         */
        public static DeviceType fromString(String string) {
            DeviceType type = UNKNOWN;
            if (string != null) {
                if (string.equalsIgnoreCase(ANDROID.toString())) {
                    type = ANDROID;
                } else if (string.equalsIgnoreCase(IPHONE.toString())) {
                    type = IPHONE;
                } else if (string.equalsIgnoreCase(IPAD.toString())) {
                    type = IPAD;
                }
            }
            return type;
        }
    }
}

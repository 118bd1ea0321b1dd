/*
 * Maps one channel from its c_-prefixed JSON keys through Gson annotations, with a local
 * isSelected flag and a comma-joined view of its numbers.
 */
package com.ralnoren.android.api.model.channel;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Model for a TV channel.
 */
public class Channel {

    @SerializedName("c_id")
    public int id;

    @SerializedName("c_name")
    public String name;

    @SerializedName("c_callsign")
    public String callsign;

    @SerializedName("c_icon_url")
    public String iconUrl;

    @SerializedName("c_numbers")
    public ArrayList<String> numbers;

    public boolean isSelected = false;

    public String getChannelNumbersAsString() {
        if (numbers == null) {
            return "";
        }
        // Null numbers give an empty string; ["5","105"] gives "5,105", with no space after the
        // comma.
        return TextUtils.join(",", numbers);
    }

    @Override
    public String toString() {
        return "" + id;
    }
}

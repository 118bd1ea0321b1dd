package com.ralnoren.android.api.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UserInfoData {
    /*zipcode*/
    public String zip = null;
    /*providerId*/
    public String providerId = null;
    /*gender true = male, false = female*/
    public Boolean gender = null;
    /*timestamp*/
    public Integer birthday = null;
    /*education level*/
    public UserInfoEducation education = null;
    /*if has children or not*/
    public Boolean children = null;
    /*twitter id*/
    public String twitterId = null;
    /*selected channels*/
    public String selectedChannels = null;


    public enum UserInfoEducation {
        NO_COLLEGE,
        SOME_COLLEGE,
        COLLEGE,
        GRAD_SCHOOL
    }

    /**
     * Only fields that are set are sent; a null field is left out entirely rather than sent empty.
     */
    public Map<String, String> toParametersMap() {
        Map<String, String> map = new HashMap<>();

        if (zip != null) {
            map.put("zip_code", zip);
        }
        if (providerId != null) {
            map.put("provider_id", providerId);
        }
        if (selectedChannels != null) {
            map.put("selected_channels", selectedChannels);
        }
        if (gender != null) {
            map.put("gender", gender ? "male" : "female");
        }
        if (birthday != null) {
            // birthday is in seconds, so it is turned into milliseconds for Date; the format uses
            // the default time zone and locale.
            map.put("birthday", new SimpleDateFormat("yyyy-MM-dd").format(new Date(birthday * 1000L)));
        }
        if (education != null) {
            // Enum name lower-cased, for example SOME_COLLEGE becomes "some_college".
            map.put("education", education.toString().toLowerCase());
        }
        if (children != null) {
            map.put("children", children ? "yes" : "no");
        }
        if (twitterId != null) {
            map.put("twitter_id", twitterId);
        }
        return map;
    }


}

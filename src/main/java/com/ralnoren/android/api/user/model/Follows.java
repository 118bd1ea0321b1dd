/*
 * Gson maps one followed series from the server keys: its id, title, image, next airing time and
 * mode.
 */
package com.ralnoren.android.api.user.model;

import com.google.gson.annotations.SerializedName;

public class Follows {

    @SerializedName("s_id")
    public long seriesId;

    @SerializedName("s_title")
    public String title;

    @SerializedName("image_url")
    public String imageUrl;

    @SerializedName("next_up")
    public long nextEpisodeTime;

    @SerializedName("mode")
    public String mode;
}

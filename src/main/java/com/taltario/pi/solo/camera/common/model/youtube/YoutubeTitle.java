package com.taltario.pi.solo.camera.common.model.youtube;

import com.google.gson.annotations.SerializedName;
import com.taltario.pi.solo.camera.common.model.BaseModel;

/**
 * Holds the JSON "title" and "description"; each is null when its key is absent.
 */
public class YoutubeTitle extends BaseModel {
    @SerializedName("title")
    public String title;
    @SerializedName("description")
    public String description;
}

package com.taltario.pi.solo.camera.common.model.youtube;

import com.google.gson.annotations.SerializedName;
import com.taltario.pi.solo.camera.common.model.BaseModel;

/**
 * Holds only the JSON "title"; null when the key is absent.
 */
public class YoutubeTitle extends BaseModel {
    @SerializedName("title")
    public String title;
}

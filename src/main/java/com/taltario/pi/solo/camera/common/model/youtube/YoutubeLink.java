/*
 * Gson mapping of one thumbnail entry, keeping only its url string.
 */
package com.taltario.pi.solo.camera.common.model.youtube;

import com.google.gson.annotations.SerializedName;
import com.taltario.pi.solo.camera.common.model.BaseModel;

public class YoutubeLink extends BaseModel {
    @SerializedName("url")
    public String url;
}

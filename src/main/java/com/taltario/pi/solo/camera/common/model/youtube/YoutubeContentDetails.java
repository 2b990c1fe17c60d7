/*
 * Gson mapping of a YouTube item's contentDetails object, keeping only its videoId string.
 */
package com.taltario.pi.solo.camera.common.model.youtube;

import com.google.gson.annotations.SerializedName;
import com.taltario.pi.solo.camera.common.model.BaseModel;

public class YoutubeContentDetails extends BaseModel {

    @SerializedName("videoId")
    public String videoId;
}

/*
 * Generic Gson wrapper for a list response whose items array is parsed as a list of T.
 */
package com.taltario.pi.solo.camera.common.model.youtube;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class YoutubeListResponse<T> extends YoutubeModel {

    @SerializedName("items")
    public List<T> items;
}

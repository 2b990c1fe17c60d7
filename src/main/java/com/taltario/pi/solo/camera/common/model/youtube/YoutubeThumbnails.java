/*
 * Gson mapping of a thumbnails object with one YoutubeLink per size key default, medium, high,
 * standard and maxres; each field stays null when its key is absent.
 */
package com.taltario.pi.solo.camera.common.model.youtube;

import com.google.gson.annotations.SerializedName;
import com.taltario.pi.solo.camera.common.model.BaseModel;

public class YoutubeThumbnails extends BaseModel {
    /**
     * default is a Java keyword, so the field takes another name and the annotation keeps the JSON
     * key.
     */
    @SerializedName("default")
    public YoutubeLink defaultThumbnail;

    @SerializedName("medium")
    public YoutubeLink mediumThumbnail;

    @SerializedName("high")
    public YoutubeLink high;

    @SerializedName("standard")
    public YoutubeLink standard;

    @SerializedName("maxres")
    public YoutubeLink maxres;
}

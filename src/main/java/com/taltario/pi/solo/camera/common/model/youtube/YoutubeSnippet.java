/*
 * Gson mapping of a snippet object: its title, its localized block read into a YoutubeTitle held
 * in the field details, and its thumbnails.
 */
package com.taltario.pi.solo.camera.common.model.youtube;

import com.google.gson.annotations.SerializedName;
import com.taltario.pi.solo.camera.common.model.BaseModel;

public class YoutubeSnippet extends BaseModel {
    @SerializedName("title")
    public String title;

    @SerializedName("localized")
    public YoutubeTitle details;

    @SerializedName("thumbnails")
    public YoutubeThumbnails thumbnails;
}

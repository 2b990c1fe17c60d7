/*
 * Gson mapping of one video item: its id, contentDetails, snippet and a source tag, each left null
 * when its key is absent.
 */
package com.taltario.pi.solo.camera.common.model.youtube;

import com.google.gson.annotations.SerializedName;

public class YoutubeVideo extends YoutubeModel {

    /**
     * The JSON key id lands here, while contentDetails holds its own videoId.
     */
    @SerializedName("id")
    public String videoId;

    @SerializedName("contentDetails")
    public YoutubeContentDetails contentDetails;

    @SerializedName("snippet")
    public YoutubeSnippet snippet;

    @SerializedName("source")
    public VideoSource source;

    public enum VideoSource {
        @SerializedName("source_youtube")
        VIDEO_SOURCE_YOUTUBE,
        @SerializedName(("source_youku"))
        VIDEO_SOURCE_YOUKU,
    }
}

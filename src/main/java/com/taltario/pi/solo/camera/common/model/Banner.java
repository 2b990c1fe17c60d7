/*
 * Gson-mapped record of a title, link and image address; the JSON key img fills imageUrl.
 */
package com.taltario.pi.solo.camera.common.model;

import com.google.gson.annotations.SerializedName;

public class Banner extends BaseModel {

    @SerializedName("title")
    public String title;

    @SerializedName("url")
    public String url;

    @SerializedName("img")
    public String imageUrl;
}

/*
 * Carries one share to FacebookManager: the LiveVideo target type, the SocialItem metadata, a
 * caption and a list of files that starts empty. getFiles returns that same list, so files are
 * added through it. The presenter uses the first file to choose between a photo and a video
 * upload.
 */
package com.taltario.pi.solo.camera.share.facebook;

import com.google.common.collect.Lists;
import com.taltario.pi.solo.camera.common.social.model.LiveVideo;
import com.taltario.pi.solo.camera.common.social.model.SocialItem;

import java.io.File;
import java.util.List;

public class ShareRequest {
    private String caption;
    private List<File> files;
    private SocialItem metadata;
    private LiveVideo.LiveType target;

    public ShareRequest(LiveVideo.LiveType type, SocialItem item, String caption) {
        this.target = type;
        this.caption = caption;
        this.metadata = item;
        this.files = Lists.newArrayList();
    }

    public LiveVideo.LiveType getTarget() {
        return target;
    }

    public String getCaption() {
        return caption;
    }

    public SocialItem getMetadata() {
        return metadata;
    }

    public List<File> getFiles() {
        return files;
    }
}

package com.taltario.pi.solo.camera.data;

import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

import java.util.List;

/**
 * Wrapper class for a list of media files.
 */
public class PhotoListHolder {

    private List<PiSoloMediaFile> photos;

    public PhotoListHolder(List<PiSoloMediaFile> photos) {
        // The list itself is kept, not copied, so later changes to it show through getPhotos.
        this.photos = photos;
    }

    public List<PiSoloMediaFile> getPhotos() {
        return photos;
    }
}

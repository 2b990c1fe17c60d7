package com.taltario.pi.solo.camera.data;

import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

import java.util.List;

/**
 * Wrapper class for a list of media files.
 */
public class PhotoListHolder2 {

    private List<PiSoloMediaFile> photos;

    public PhotoListHolder2(List<PiSoloMediaFile> photos) {
        // Only the list reference is kept, so changes made by the caller afterwards remain visible
        // here.
        this.photos = photos;
    }

    public List<PiSoloMediaFile> getPhotos() {
        return photos;
    }
}

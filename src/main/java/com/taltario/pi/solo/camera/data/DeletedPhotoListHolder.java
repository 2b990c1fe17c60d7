package com.taltario.pi.solo.camera.data;

import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

import java.util.List;

/**
 * The photo list event under the name the browser posts it by; subscribers of PhotoListHolder2
 * receive it.
 */
public class DeletedPhotoListHolder extends PhotoListHolder2 {
    public DeletedPhotoListHolder(List<PiSoloMediaFile> photos) {
        super(photos);
    }
}

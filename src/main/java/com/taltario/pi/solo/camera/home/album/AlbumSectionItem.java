/*
 * Wraps either one media file or one header label as an entry of a sectioned list, so date headers
 * and files share one adapter list.
 */
package com.taltario.pi.solo.camera.home.album;

import com.chad.library.adapter.base.entity.SectionEntity;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

public class AlbumSectionItem extends SectionEntity<PiSoloMediaFile> {

    public AlbumSectionItem(PiSoloMediaFile t) {
        super(t);
    }

    public AlbumSectionItem(boolean isHeader, String header) {
        super(isHeader, header);
    }
}

package com.taltario.camera;

import com.google.common.collect.Lists;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.List;

/** The firmware image entries for aggregating all firmware files(.bin). */
public class FirmwareImage extends FirmwareChangelog {

    /** Files extracted from the assets. */
    private List<File> extractedFiles = Lists.newArrayList();

    /** Copies version, release date and entries from the given metadata. */
    public FirmwareImage(FirmwareChangelog meta) {
        // checkNotNull runs before meta is read, so a null meta throws NullPointerException.
        super(Preconditions.checkNotNull(meta).getVersion(), meta.getReleaseDate());

        for (int i = 0; i < meta.getImageCount(); i++) {
            // The order matches addEntry(name, start, bytes): the second value is the start and
            // the first is the bytes.
            addEntry(meta.getImageName(i), meta.getStartProgress(i), meta.getEndProgress(i));
        }
    }

    public List<File> getExtractedFiles() {
        return extractedFiles;
    }
}

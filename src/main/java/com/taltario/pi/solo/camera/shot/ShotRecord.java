/*
 * Holds the data for one captured shot: a name, photo, thumbnail, preview and video file, plus a
 * float scale. Each field has a plain getter and setter with no checks, so any file may stay null,
 * and scale may stay 0, until it is set. The fixed serialVersionUID keeps serialized records
 * readable as long as the field layout stays compatible.
 */
package com.taltario.pi.solo.camera.shot;

import java.io.File;
import java.io.Serializable;

public class ShotRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private File photoFile;
    private File thumbFile;
    private File previewFile;
    private float scale;
    private File videoFile;

    public String getName() {
        return name;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setPhotoFile(File photoFile) {
        this.photoFile = photoFile;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getScale() {
        return scale;
    }

    public void setThumbFile(File thumbFile) {
        this.thumbFile = thumbFile;
    }

    public File getPhotoFile() {
        return photoFile;
    }

    public void setPreviewFile(File previewFile) {
        this.previewFile = previewFile;
    }

    public File getThumbFile() {
        return thumbFile;
    }

    public void setVideoFile(File videoFile) {
        this.videoFile = videoFile;
    }

    public File getPreviewFile() {
        return previewFile;
    }

    public File getVideoFile() {
        return videoFile;
    }

}

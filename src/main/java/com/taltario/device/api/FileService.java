package com.taltario.device.api;

import com.taltario.media.file.MediaFile;
import com.taltario.media.model.DownloadProgress;
import com.taltario.media.model.FileQuery;

import d.b.b_2;
import d.b.p;
import d.b.w;

import java.io.File;
import java.util.List;

/**
 * File access on the camera: listing by query, download into a local File, and batch delete.
 */
public interface FileService {

    w<List<MediaFile>> listFiles(FileQuery query);

    p<DownloadProgress> downloadFile(MediaFile mediaFile, File file);

    b_2 deleteFiles(List<MediaFile> toBeDeletedItems);

}

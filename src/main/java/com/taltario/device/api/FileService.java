/*
 * Lists camera media files for a query, downloads one file to a local File while emitting
 * progress, and deletes a batch of files; HttpFileService implements it over HTTP.
 */
package com.taltario.device.api;

import com.taltario.media.file.MediaFile;
import com.taltario.camera.DownloadProgress;
import com.taltario.camera.FileQuery;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.util.List;

public interface FileService {

    Single<List<MediaFile>> listFiles(FileQuery query);

    Observable<DownloadProgress> downloadFile(MediaFile mediaFile, File file);

    Completable deleteFiles(List<MediaFile> toBeDeletedItems);

}

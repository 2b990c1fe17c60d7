package com.taltario.media.file.download;

import java.io.File;

public interface DownloadListener {
    /**
     * Receives downloaded bytes divided by the total passed to setTotalSize, called on the UI
     * thread.
     */
    void onProgress(float progress);

    void setTotalSize(long totalSize);

    /**
     * Full path of the downloaded file
     *
     * @param completePath the downloaded file
     */
    void onFileReady(File completePath);

    /**
     * Download was completed - regardless of success or failure
     *
     * @param success the success criteria of the download
     */
    void onComplete(boolean success);
}

/*
 * Downloads one media file over HTTP into external storage on a background AsyncTask and reports
 * progress and the outcome to a DownloadListener. Static helpers resolve and cache the shared
 * storage directory under Pictures, create it on first use and try once per process to rename an
 * older folder to the current name. They also reject file names that resolve outside that
 * directory. The task streams the response body into a temp file recorded on the outer instance
 * and publishes progress whenever the two-decimal ratio changes. When the task finishes, it either
 * hands the temp file to the listener or renames it to the target path first.
 */
package com.taltario.media.file.download;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.taltario.media.file.MediaFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class FileDownloader {
    private static final String logTag = FileDownloader.class.getName();
    private static File storageDir;
    private static boolean legacyDirMigrated;
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    private static final DecimalFormat progressFormat = new DecimalFormat("#.##");
    private DownloadTask task = null;

    private File tempFile = null;
    private String targetPath = null;


    /**
     * Get the storage file for given filename.
     * <p>
     * This method requires read/write access to the external storage.
     * For every storage file access calling {@link #isStorageMounted()} is recommended.
     * </p>
     *
     * @param fileName the file name of the media file saved to the storage
     * @return the file object which points to media file
     */
    public static File getStorageFile(String fileName) {
        // The name is joined to the directory by plain string concatenation, so separators or ".."
        // in it can point elsewhere. For example, "../x.jpg" canonicalizes to Pictures/x.jpg,
        // fails the check below and throws IllegalArgumentException.
        File dir = getStorageDirectory(true);
        File file = new File(dir + File.separator + fileName);
        if (!isInsideDirectory(new File(String.valueOf(dir)), file)) {
            throw new IllegalArgumentException("Invalid file name: " + fileName);
        }
        return file;
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            // The trailing separator stops a sibling such as "Pi SOLO2" from passing a plain
            // prefix match. It also rejects a name like "." that canonicalizes to the directory
            // itself.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            // If the canonical path cannot be computed, the file counts as outside, so
            // getStorageFile throws.
            return false;
        }
    }

    /**
     * Get the target storage directory where the media files will be downloaded.
     *
     * @param writeAccess whether write access to the storage is needed
     * @return the storage directory, or null if the external storage is not mounted
     */
    public static File getStorageDirectory(boolean writeAccess) {
        // When writeAccess is false, a read-only mount is enough; otherwise the storage must be
        // fully mounted.
        if ((isStorageReadable() && !writeAccess) || isStorageMounted()) {
            // After the first successful call the directory is cached in the static field; the
            // result of mkdirs is not checked.
            if (storageDir == null) {
                storageDir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "Pi SOLO");
                if (!storageDir.exists()) {
                    // create storage directory first time use
                    storageDir.mkdirs();
                }
            }
            // The flag is set before the rename is attempted, so a failed rename is not retried
            // during this process.
            if (!legacyDirMigrated) {
                // move the legacy storage directory to the current name once
                legacyDirMigrated = true;
                File oldStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "EY5");

                if (oldStorageDir.exists()) {
                    oldStorageDir.renameTo(new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), "Pi SOLO"));
                }
                storageDir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "Pi SOLO");
            }
        } else {
            // The assert throws only when assertions are enabled; otherwise the error is logged
            // and callers receive null.
            assert false : "File access permission may not granted!";
            Log.e(logTag, "External storage not mounted");
            return null;
        }
        return storageDir;
    }

    public static File getTempDownloadFile() {
        // Every download made with useTempFile writes to this single fixed name in the storage
        // directory.
        return new File(getStorageDirectory(true) + File.separator + "Pi_Solo_download_temp.tmp");
    }

    public static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Progress values are published as pairs of bytes received and total length. The task writes
     * tempFile and targetPath onto the outer FileDownloader, and handleResult reads them back
     * later on the main thread.
     */
    private class DownloadTask extends AsyncTask<MediaFile, Long, Boolean> {
        FileDownloader owner;
        private DownloadListener listener;
        private Call call;
        private boolean useTempFile;

        public DownloadTask(DownloadListener listener, boolean useTempFile) {
            super();
            this.owner = FileDownloader.this;
            this.listener = listener;
            this.useTempFile = useTempFile;
        }

        /**
         * Only the first MediaFile is used. The method returns false on a non-200 status, any
         * exception, cancellation or a body shorter than its declared length.
         */
        private Boolean download(MediaFile... params) {
            try {
                HttpLoggingInterceptor log = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                    @Override
                    public void log(String message) {
                        Log.v("AsyncDownloader", "log: " + message);
                    }
                });
                // HEADERS logs the request and response headers but not the bodies.
                log.setLevel(HttpLoggingInterceptor.Level.HEADERS);

                call = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .addInterceptor(log)
                        .build().
                                newCall(new Request.Builder().
                                        url(params[0].getUri().toURL()).
                                        get().
                                        build());

                Response response = call.execute();
                // Any other status, including other 2xx codes, counts as failure, and the response
                // is closed before returning.
                if (response.code() != 200) {
                    response.close();
                    return false;
                }

                byte[] data = new byte[8192];
                long total = 0;
                // contentLength is -1 when the server sends no length. In that case handleProgress
                // ignores every update and the final check accepts any byte count.
                long contentLength = response.body().contentLength();

                listener.setTotalSize(contentLength);


                // In temp mode the download goes to the shared temp file. Otherwise it goes to a
                // "_temp" sibling of the target, which is renamed after success. An invalid name
                // makes getStorageFile throw, and the outer catch then returns false.
                if (useTempFile) {
                    owner.tempFile = getTempDownloadFile();
                } else {
                    owner.targetPath = getStorageFile(params[0].getName()).getPath();
                    owner.tempFile = new File(owner.targetPath + "_temp");
                }

                try (BufferedInputStream in = new BufferedInputStream(response.body().byteStream()); FileOutputStream out = new FileOutputStream(owner.tempFile);) {
                    publishProgress(0L, contentLength);
                    String lastPercentage = "";
                    DecimalFormat percentFormat = new DecimalFormat("#.##");
                    int count;
                    while ((count = in.read(data)) != -1) {
                        total += count;
                        out.write(data, 0, count);
                        float progress = (float) total / (float) contentLength;
                        // Progress is published only when the two-decimal ratio changes, which
                        // limits it to about 101 updates. For example, 8192 of 1000000 bytes gives
                        // 0.008192, formatted as "0.01"; the next chunk gives about 0.016,
                        // formatted as "0.02", which triggers another update.
                        if (!percentFormat.format(progress).equals(lastPercentage)) {
                            publishProgress(total, contentLength);
                            lastPercentage = percentFormat.format(progress);
                        }
                        // Cancellation is checked after each chunk is written. Returning here
                        // leaves the partial temp file on disk, and try-with-resources closes both
                        // streams.
                        if (isCancelled()) return false;
                    }
                    out.flush();

                } catch (FileNotFoundException e) {
                    Log.e("AsyncDownloader", "File not found", e);
                    return false;
                } catch (IOException e) {
                    Log.e("AsyncDownloader", "io exception", e);
                    return false;
                } catch (Exception e) {
                    Log.e("AsyncDownloader", "exception", e);
                    return false;
                }

                // Success requires either an unknown length or an exact byte match. For example,
                // 900 bytes received for a declared 1000 returns false.
                return contentLength < 0 || total == contentLength;

            } catch (Exception e) {
                Log.e("AsyncDownloader", "doInBackground: ", e);
                return false;
            }
        }


        @Override
        protected Boolean doInBackground(MediaFile... params) {
            return download(params);
        }

        /**
         * When the task is cancelled, AsyncTask runs this on the main thread instead of
         * onPostExecute, and the listener is not called.
         */
        protected void handleCancelled(Boolean result) {
            super.onCancelled(result);
            Log.d("AsyncDownloader", "onCancelled: " + result);
        }

        @Override
        protected void onCancelled(Boolean result) {
            handleCancelled(result);
        }

        protected void handleResult(Boolean result) {
            Log.v("AsyncDownloader", "onPostExecute: " + result);
            try {

                // In temp mode the temp file is handed over even when the download failed.
                if (useTempFile) {
                    listener.onComplete(result);
                    listener.onFileReady(owner.tempFile);
                } else {
                    // targetPath is null when no non-temp download on this FileDownloader has
                    // resolved a target yet. In that case failure is reported without delivering a
                    // file.
                    if (owner.targetPath == null) {
                        listener.onComplete(false);
                        return;
                    }
                    File file = new File(owner.targetPath);
                    // The rename runs only after a complete download; reported success needs both
                    // a complete download and a successful rename.
                    boolean renamed = result && owner.tempFile.renameTo(file);
                    listener.onComplete(result && renamed);
                    // This is called even on failure, so the file may be missing or left over from
                    // an earlier download.
                    listener.onFileReady(file);
                }
            } catch (Exception e) {
                // Exceptions thrown by the listener callbacks are logged here and not propagated.
                Log.e("AsyncDownloader", "onPostExecute: ", e);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleResult(result);

        }

        protected void handleProgress(Long... progress) {
            // Updates are skipped when the total is unknown (-1) or zero, so the ratio never
            // divides by a non-positive length.
            if (progress[1] <= 0) return;
            Log.v("AsyncDownloader", "onProgressUpdate: " + FileDownloader.progressFormat.format((float) progress[0] / (float) progress[1]));
            // The listener receives a ratio from 0 to 1, not a percentage.
            listener.onProgress(((float) progress[0]) / ((float) progress[1]));

        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            handleProgress(progress);
        }
    }
}

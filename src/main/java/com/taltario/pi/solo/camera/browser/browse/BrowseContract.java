package com.taltario.pi.solo.camera.browser.browse;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.taltario.pi.solo.camera.common.Refreshable;
import com.taltario.pi.solo.camera.common.ValueCallback;
import com.taltario.pi.solo.camera.common.model.youtube.YoutubeVideo;
import com.taltario.pi.solo.camera.home.HomeContract;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;
import com.taltario.pi.solo.camera.shot.ShotRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This specifies the contract between the view and the presenter.
 */
public interface BrowseContract {
    /**
     * Display operations the browse screen must support. Implementations also receive a BrowseView
     * through ValueCallback.
     */
    interface BrowsePresenter extends ValueCallback<BrowseView> {
        void showShotRecords(List<ShotRecord> shotRecords);

        void showYoutubeVideos(List<YoutubeVideo> videos);

        void showImageFile(File file);

        void showVideoFile(File file);

        void onFileDownloaded(File file);

        void onFileSaved(File file);

        void onFileShared(File file);

        void showMediaFile(PiSoloMediaFile mediaFile);

        void removeMediaFile(PiSoloMediaFile mediaFile);

        /**
         * Both values are in the same unit. For example, 512 of 2048 means a quarter is done.
         */
        void showDownloadProgress(long downloaded, long total);

        void setControllerVisible(boolean visible);

        void showRecordingDuration(long duration);

        /**
         * A null reason is allowed, so implementations need a message to show when none is given.
         */
        void showErrorMessage(@Nullable String reasonMessage);

        void showLoading();

        void hideLoading();

        void showScreenshotFlash();

        void showTutorial();

        void hideTutorial();

        void showRecordingIndicator();

        void hideRecordingIndicator();

        void showProjectionOptions();

        void hideProjectionOptions();

        void setNavigationVisible(boolean visible);
    }

    /**
     * Where saveScreenshot sends the captured bitmap: the local album or a sharing flow.
     */
    enum ShareDestination {
        LOCAL_ALBUM, SHARING
    }

    interface BrowseView extends Refreshable {
        /**
         * The file must be non-null. The album source is not annotated.
         */
        void openMediaFile(@NonNull PiSoloMediaFile mediaFile, HomeContract.AlbumSource albumSource);

        /**
         * position indexes into mediaFiles and selects the file shown first.
         */
        void openMediaFiles(ArrayList<PiSoloMediaFile> mediaFiles, int position, HomeContract.AlbumSource albumSource);

        void start();

        void shareFile(File file);

        void deleteFile(File file);

        void selectMediaFile(PiSoloMediaFile mediaFile);

        void saveScreenshot(Bitmap bitmap, BrowseContract.ShareDestination destination);

        void stop();

        void onActivityResult(int requestCode, int resultCode, Intent data);

        /**
         * These pair with showNextFile and showPreviousFile, reporting whether a neighbouring file
         * exists.
         */
        boolean hasNextFile();

        void showPreviousFile();

        ArrayList<PiSoloMediaFile> getMediaFiles();

        int getCurrentPosition();

        void downloadCurrentFile();

        boolean hasPreviousFile();

        void showNextFile();

        void takeScreenshot();

        void startAftershotRecording();

        void stopAftershotRecording();

        void closeTutorial();
    }
}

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
        void onShotListLoaded(List<ShotRecord> shotRecords);

        void showTutorialVideos(List<YoutubeVideo> videos);

        /** Shows the thumbnail of the camera file being downloaded, over the download overlay. */
        void showImageFile(File file);

        void showAftershotRecordingStarted(File file);

        void showAftershotRecordingCompleted(File file);

        void onFileSaved(File file);

        void onFileShared(File file);

        void showMediaFile(PiSoloMediaFile mediaFile);

        /** Shows a video, with its playback controls. */
        void showMediaWithAction(PiSoloMediaFile mediaFile);

        /**
         * Both values are in the same unit. For example, 512 of 2048 means a quarter is done.
         */
        void updateDownloadProgress(long downloaded, long total);

        /** Refreshes the options menu for the file just shown. */
        void setRecording(boolean recording);

        void updateRecordingDuration(long duration);

        /**
         * A null reason is allowed, so implementations need a message to show when none is given.
         */
        void showMessage(@Nullable String reasonMessage);

        void showAftershotRecordingFail();

        void hideLoading();

        /** Hides the download overlay once the file is downloaded. */
        void stopMedia();

        /** Shows the first-run tutorial layer. */
        void showTutorial();

        /** Leaves the screen (download failed or no room left). */
        void handleTutorialConfirmed();

        /** Shows the tutorial video list empty (the list could not be loaded). */
        void handleViewReady();

        /** Tells that the phone has no room left for the download. */
        void loadMedia();

        /** Tells that the file is now in the phone's album. */
        void handleBackPressed();

        /** Closes the screen after the file shown was deleted. */
        void reloadMedia();

        void setKeepScreenOn(boolean keep);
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
        void showMediaWithAction(@NonNull PiSoloMediaFile mediaFile, HomeContract.AlbumSource albumSource);

        /**
         * position indexes into mediaFiles and selects the file shown first.
         */
        void showMediaList(ArrayList<PiSoloMediaFile> mediaFiles, int position, HomeContract.AlbumSource albumSource);

        /** Cancels the download under way. */
        void cancelDownload();

        void importFile(File file);

        void deleteCurrentFile();

        void showMedia(PiSoloMediaFile mediaFile);

        void saveScreenshot(Bitmap bitmap, BrowseContract.ShareDestination destination);

        void stop();

        void onActivityResult(int requestCode, int resultCode, Intent data);

        /**
         * These pair with showNextFile and showPreviousFile, reporting whether a neighbouring file
         * exists.
         */
        boolean hasNextFile();

        void showPreviousFile();

        ArrayList<PiSoloMediaFile> getMediaList();

        int getCurrentPosition();

        void downloadCurrentFile();

        boolean hasPreviousFile();

        void showNextFile();

        /** Loads the tutorial video list for the phone's language. */
        void loadTutorialVideos();

        void startAftershotRecording();

        void saveAftershotRecording(File file);

        void closeTutorial();
    }
}

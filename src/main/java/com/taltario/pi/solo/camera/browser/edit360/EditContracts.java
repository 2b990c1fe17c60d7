/*
 * Declares the two sides of an edit screen contract. Presenter loads a file or media item, runs
 * preview, snapshots and recording, and holds the view mode, position, autoplay flag and output
 * file. View2 shows or hides loading and progress, displays files or media (optionally with a
 * ThemeConfig), reports the selected file and takes a crop rectangle. Presenter extends
 * Refreshable, and View2 extends ValueCallback typed on Presenter.
 */
package com.taltario.pi.solo.camera.browser.edit360;

import android.support.annotation.Nullable;

import com.taltario.ive.sdk.IVEPosition;
import com.taltario.ive.sdk.IveNativeSdk;
import com.taltario.pi.solo.camera.common.Refreshable;
import com.taltario.pi.solo.camera.common.ValueCallback;
import com.taltario.pi.solo.camera.common.model.ThemeConfig;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

import java.io.File;
import java.io.IOException;

public interface EditContracts {

    /**
     * getSnapshotFile, getThumbnailFile and createTempFile hand back files, and createTempFile may
     * throw IOException.
     */
    interface Presenter extends Refreshable {

        IVEPosition getPosition();

        IveNativeSdk.ViewMode getViewMode();

        File getSnapshotFile();

        File getThumbnailFile();

        void startPreview();

        void stop();

        void takeSnapshot();

        void startRecording();

        boolean isRecording();

        void loadFile(File file);

        void loadMedia(PiSoloMediaFile media, boolean autoPlay);

        void setCallback(ThemeConfig callback);

        void release();

        void setViewMode(IveNativeSdk.ViewMode mode);

        void setPosition(IVEPosition position);

        void setAutoPlay(boolean autoPlay);

        void setOutputFile(File file);

        File createTempFile() throws IOException;
    }

    /**
     * showLoading accepts a null message id, which the parameter annotation allows.
     */
    interface View2 extends ValueCallback<Presenter> {

        void showLoading(@Nullable String messageId);

        void hideLoading();

        void hideProgress();

        void close();

        void refresh();

        void displayFile(File file);

        void showFile(File file);

        void showMedia(PiSoloMediaFile media, boolean autoPlay);

        void showMediaWithCallback(PiSoloMediaFile mediaFile,
                                   boolean autoPlay, ThemeConfig callback);

        File getSelectedFile();

        void setCropRect(int x, int y, int width, int height);
    }
}

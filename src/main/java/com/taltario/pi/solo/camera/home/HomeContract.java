/*
 * Defines the contract between the home screen's view and its presenter. View lists what the
 * presenter can show or toggle on screen, and Presenter lists the actions the screen can ask for.
 * Callback is the completion hook that stopRecording takes. Album calls on both sides carry an
 * AlbumSource, so one method serves both the local and the remote album. Export calls carry an
 * ExportProjection from PanoramaExporter.
 */
package com.taltario.pi.solo.camera.home;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import com.taltario.camera.CameraApi;
import com.taltario.pi.solo.camera.common.Refreshable;
import com.taltario.pi.solo.camera.common.ValueCallback;
import com.taltario.pi.solo.camera.common.model.youtube.YoutubeVideo;
import com.taltario.pi.solo.camera.home.album.paging.PagedResult;
import com.taltario.pi.solo.camera.home.album.paging.PagingRequest;
import com.taltario.pi.solo.camera.home.album.paging.PagingWindow;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

import java.io.File;
import java.util.List;
import java.util.Set;

import com.taltario.pi.solo.camera.home.PanoramaExporter.ExportProjection;

public class HomeContract {
  public static int FIRMWARE_BURN_SECONDS = 260;

  /**
   * Most methods come in show/hide or enable pairs for one screen element, so each state that is
   * shown has a matching call that removes it.
   */
  interface View extends ValueCallback<Presenter> {
    void showProgress();

    void hideProgress();

    void showEmptyState();

    void setProgress(float progress);

    void setPreviewRatio(int width, int height, float ratio);

    void setPreviewRect(int width, int height, int x, float ratio);

    void showPreview(Bitmap pv);

    void showCameraInfo(com.taltario.camera.Callback cameraInfo);

    void openBrowser(PiSoloMediaFile item);

    void setMode(HomeFragment.HomeMode mode);

    void showDownloadDialog(PagingWindow window);

    /**
     * showAlbumItems and hideAlbumItems take the same PagedResult type, keyed by AlbumSource.
     */
    void showAlbumItems(AlbumSource source, PagedResult<PiSoloMediaFile> result);

    void showAlbum(AlbumSource source, List<PiSoloMediaFile> items);

    void showFile(File file);

    void showItems(List<PiSoloMediaFile> files);

    void showItemsWithSelected(List<PiSoloMediaFile> files, PiSoloMediaFile mediaFile);

    void setKeepScreenOn(boolean keepOn);

    void setControlsEnabled(boolean enable, boolean override);

    /**
     * The message may be null, as the annotation allows.
     */
    void showLoading(@Nullable String message);

    void notifyAlbumSwitched(PagingWindow window);

    void hideAlbumItems(AlbumSource source, PagedResult<PiSoloMediaFile> result);

    void showStorageList(List<YoutubeVideo> videos);

    void setShootEnabled(boolean enabled);

    void setAlbumEnabled(boolean enabled);

    void hideLoading();

    void showShootMode();

    void hideShootMode();

    void showAlbumMode();

    void hideAlbumMode();

    void showSettingMode();

    void hideSettingMode();

    void showRecordingIndicator();

    void hideRecordingIndicator();

    void showStandby();

    void hideStandby();

    void showConnecting();

    void hideConnecting();

    void showSdCardMissing();

    void hideSdCardMissing();

    void showPowerLevel();

    void showBatteryWarning();

    void hideBatteryWarning();

    void showOverheat();

    void clearDialogs();

    void showLoadingIndicator();

    void hideLoadingIndicator();
  }

  interface Callback {
    void onComplete();
  }

  /**
   * Extends Refreshable, so presenters also carry whatever that interface declares. Each of the
   * four handleCamera methods takes one CameraApi type.
   */
  interface Presenter extends Refreshable {
    void loadContent();

    void handleCameraResponse(CameraApi.DeviceStatus deviceStatus);

    void handleCameraStatus(CameraApi.CameraButtonMode cameraStatus);

    /**
     * Receives DeviceStorage data despite its name, and handleCameraSetting below receives
     * DeviceFirmware.
     */
    void handleCameraMode(CameraApi.DeviceStorage deviceStorage);

    void handleCameraSetting(CameraApi.DeviceFirmware deviceFirmware);

    void changeExportProjection(PiSoloMediaFile mediaFile, ExportProjection mode);

    /**
     * Remote paging pairs with loadRemoteAlbum, and local paging pairs loadLocalPage with
     * loadLocalAlbum.
     */
    void loadRemotePage(PagingRequest request);

    void updateAlbumItems(AlbumSource source, List<PiSoloMediaFile> items);

    void deleteMedia(AlbumSource source, Set<PiSoloMediaFile> files);

    /**
     * Takes the Callback interface above, whose onComplete has no arguments and so carries only
     * the fact of completion.
     */
    void stopRecording(Callback calback);

    void submitName(String curtainTitle);

    void updateLocalMedia(List<PiSoloMediaFile> files);

    /**
     * Local and remote export both take the projection to render with, while exportMedia takes a
     * selected flag instead.
     */
    void exportLocalMedia(List<PiSoloMediaFile> files, ExportProjection projection);

    void exportMedia(List<PiSoloMediaFile> files, boolean selected);

    void loadLocalAlbum();

    void loadLocalPage(PagingRequest request);

    void exportRemoteMedia(List<PiSoloMediaFile> files, ExportProjection normalImage);

    void cancelExport();

    void pause();


    void formatSdCard();

    void openShootMode();

    void loadRemoteAlbum();

    void cancelDownload();

    void openSettings();

    void skipFirmwareUpdate();

    void cancelAppUpdate();

    /**
     * The firmware methods form a group: start or skip the update, and report the upload's success
     * or failure.
     */
    void startFirmwareUpdate();

    void onFirmwareUploaded();

    void onFirmwareUploadFailed();

    void refreshState();

    void onSdCardCheck();
  }

  /**
   * Two values, used by showAlbumItems, hideAlbumItems, showAlbum, updateAlbumItems and
   * deleteMedia to tell which album a call is about.
   */
  public enum AlbumSource {
    ALBUM_LOCAL, ALBUM_REMOTE;
  }
}

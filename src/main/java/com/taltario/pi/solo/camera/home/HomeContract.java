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
  public static int PREVIEW_SIZE = 260;

  interface View extends ValueCallback<Presenter> {
    void showProgress();

    void hideProgress();

    void showEmptyState();

    void setProgress(float progress);

    void setPreviewRatio(int width, int height, float ratio);

    void setPreviewRect(int width, int height, int x, float ratio);

    void showPreview(Bitmap pv);

    void showCameraInfo(com.taltario.camera.Callback cameraInfo);

    void showMediaItem(PiSoloMediaFile item);

    void setHomeMode(HomeFragment.HomeMode mode);

    void requestAlbumRefresh(PagingWindow window);

    void showAlbumItems(AlbumSource source, PagedResult<PiSoloMediaFile> result);

    void showAlbum(AlbumSource source, List<PiSoloMediaFile> items);

    void showFile(File file);

    void showItems(List<PiSoloMediaFile> files);

    void showItemsWithSelected(List<PiSoloMediaFile> files, PiSoloMediaFile mediaFile);

    void setKeepScreenOn(boolean keepOn);

    void setControlsEnabled(boolean enable, boolean override);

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

  interface Presenter extends Refreshable {
    void loadContent();

    void handleCameraResponse(CameraApi.DeviceStatus deviceStatus);

    void handleCameraStatus(CameraApi.CameraButtonMode cameraStatus);

    void handleCameraMode(CameraApi.DeviceStorage deviceStorage);

    void handleCameraSetting(CameraApi.DeviceFirmware deviceFirmware);

    void exportImage(PiSoloMediaFile mediaFile, ExportProjection mode);

    void selectAlbum(PagingRequest request);

    void loadAlbumItems(AlbumSource source, List<PiSoloMediaFile> items);

    void updateSelection(AlbumSource source, Set<PiSoloMediaFile> files);

    void setCallback(Callback calback);

    void setTitle(String curtainTitle);

    void deleteItems(List<PiSoloMediaFile> files);

    void exportItems(List<PiSoloMediaFile> files, ExportProjection projection);

    void setItemsSelected(List<PiSoloMediaFile> files, boolean selected);

    void reload();

    void unregisterAlbum(PagingRequest request);

    void saveItems(List<PiSoloMediaFile> files, ExportProjection normalImage);

    void release();

    void pause();


    void onSettingsClicked();

    void onShootModeClicked();

    void onAlbumClicked();

    void onFlashToggled();

    void onCapture();

    void onStopRecording();

    void onStartRecording();

    void onStandby();

    void onCameraDisconnected();

    void onSwitchMode();

    void onViewDetached();

    void onSdCardCheck();
  }

  public enum AlbumSource {
    ALBUM_LOCAL, ALBUM_REMOTE;
  }
}

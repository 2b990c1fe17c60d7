/*
 * Controls live preview and capture: starting preview and choosing its quality, resolution, selfie
 * timer, still photos returned as a MediaFile, and starting and stopping recording. Every call
 * except takePhoto returns a Completable.
 */
package com.taltario.device.api;

import com.taltario.media.file.MediaFile;
import com.taltario.camera.CameraApi;
import com.taltario.camera.SelfieTimer;

import io.reactivex.Completable;
import io.reactivex.Single;

public interface VideoService {

    public enum VideoQuality {
        R_720_NO_MARKER,
        R_960_WITH_MARKER,
        PREVIEW_BIT_RATE_1M,
        PREVIEW_BIT_RATE_2M,
        PREVIEW_BIT_RATE_3M,
        PREVIEW_BIT_RATE_4M,
    }

    Completable startPreview();

    Completable setPreviewQuality(VideoQuality videoQuality);

    Completable setResolution(CameraApi.DeviceFirmware streamSetting);

    Completable setSelfieTimer(SelfieTimer videoConfig);

    Single<MediaFile> takePhoto();

    Completable startRecording();

    Completable stopRecording();

}

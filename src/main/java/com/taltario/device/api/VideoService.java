package com.taltario.device.api;

import com.taltario.media.file.MediaFile;
import com.taltario.media.model.CameraApi;
import com.taltario.media.model.SelfieTimer;

import d.b.b_2;
import d.b.w;

public interface VideoService {

    /**
     * No explicit codes are given, so each constant's ordinal() depends on declaration order;
     * reordering changes anything derived from it.
     */
    public enum VideoQuality {
        R_720_NO_MARKER,
        R_960_WITH_MARKER,
        PREVIEW_BIT_RATE_1M,
        PREVIEW_BIT_RATE_2M,
        PREVIEW_BIT_RATE_3M,
        PREVIEW_BIT_RATE_4M,
    }

    b_2 stopStream();

    b_2 setVideoQuality(VideoQuality videoQuality);

    b_2 setStreamSetting(CameraApi.DeviceFirmware streamSetting);

    b_2 setVideoConfig(SelfieTimer videoConfig);

    w<MediaFile> listVideos();

    b_2 startRecording();

    b_2 stopRecording();

}

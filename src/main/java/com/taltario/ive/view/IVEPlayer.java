package com.taltario.ive.view;

import android.graphics.SurfaceTexture;

import java.nio.ByteBuffer;

/**
 * A source of frames for the surface view: a photo, a video or a stream. Video players draw into
 * the SurfaceTexture they are given; photo players hand their pixels over in FrameData.
 */
public interface IVEPlayer {

    FrameData getFrameData();

    void onDestroy();

    void onPause();

    void onResume();

    void setSurface(SurfaceTexture surface);

    /**
     * Size of the current frame. mData holds its RGBA pixels, or is null when the frame is in the
     * surface's texture.
     */
    class FrameData {
        public ByteBuffer mData;
        public int mWidth;
        public int mHeight;

        public FrameData(ByteBuffer data, int width, int height) {
            mData = data;
            mWidth = width;
            mHeight = height;
        }
    }
}

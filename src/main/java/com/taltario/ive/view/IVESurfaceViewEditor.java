package com.taltario.ive.view;

import android.content.Context;

import com.taltario.ive.sdk.ImageToolSetting;
import com.taltario.ive.sdk.IveNativeSdk;

/**
 * The surface view of the photo editor: previews rotation, tool strengths and filters. Each
 * change is handed to the GL thread, where the SDK lives.
 */
public class IVESurfaceViewEditor extends IVESurfaceView {

    public IVESurfaceViewEditor(Context context) {
        super(context);
    }

    /**
     * @param degree rotation of the image in degrees
     */
    public void rotateImageWithDegree(float degree) {
        queueEvent(() -> {
            if (mSDK != null) {
                mSDK.SetImageEditorMode(true);
                mSDK.rotateImageWithDegree((float) Math.toRadians(degree));
            }
        });
    }

    public void setImageTool(ImageToolSetting setting) {
        queueEvent(() -> {
            if (mSDK != null) {
                mSDK.SetImageEditorMode(true);
                mSDK.setImageTool(setting);
            }
        });
    }

    public void setImageFilter(IveNativeSdk.ImageFilterMode mode, int progress) {
        queueEvent(() -> {
            if (mSDK != null) {
                mSDK.SetImageEditorMode(true);
                onImageFilterCompleted(mSDK.setImageFilter(mode.getValue(), progress));
            }
        });
    }
}

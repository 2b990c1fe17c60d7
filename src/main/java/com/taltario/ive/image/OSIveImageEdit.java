/*
 * Subclass of the offscreen processor that replaces only its render step. The base thread still
 * waits for the frame, sets up the SDK and destroys it afterwards. This render then calls
 * saveEditedImage with the edit settings captured at construction and reports to the same
 * listener.
 */
package com.taltario.ive.image;

import android.content.Context;

import com.taltario.ive.sdk.ImageToolSetting;
import com.taltario.ive.sdk.IveNativeSdk;
import com.taltario.ive.view.IVEPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Renders the final edited photo offscreen: zoom, roll, filter and tool strengths applied to the
 * whole equirect picture, which comes back top-down at the picture's own size.
 */
public class OSIveImageEdit extends OSIveImageProcessor {
    private final boolean stabilized;
    private final boolean zoomEnabled;
    private final float zoom;
    private final boolean rollEnabled;
    private final float roll;
    private final boolean filterEnabled;
    private final int filterModeIdx;
    private final int smoothValue;
    private final ImageToolSetting setting;

    public OSIveImageEdit(Context context, IVEPlayer player, boolean stabilized, boolean zoomEnabled, float zoom,
                          boolean rollEnabled, float roll, boolean filterEnabled, int filterModeIdx,
                          int smoothValue, ImageToolSetting setting) {
        // The base sizes, URIs and mirroring are zeros and nulls because this render never reads
        // them. Only fullFrame true and EQUIRECT reach the SDK through run(), and null URIs make
        // the background ALPHA_BLACK.
        super(context, player, 0, 0, 0, 0, null, null, null, false, true, IveNativeSdk.ViewMode.EQUIRECT);
        this.stabilized = stabilized;
        this.zoomEnabled = zoomEnabled;
        this.zoom = zoom;
        this.rollEnabled = rollEnabled;
        this.roll = roll;
        this.filterEnabled = filterEnabled;
        this.filterModeIdx = filterModeIdx;
        this.smoothValue = smoothValue;
        // A null setting becomes all-zero strengths, so render can read the four strength fields
        // without a null check.
        this.setting = setting != null ? setting : new ImageToolSetting(0, 0, 0, 0);
    }

    @Override
    protected void render(IveNativeSdk sdk, IVEPlayer.FrameData frame) {
        int width = frame.mWidth;
        int height = frame.mHeight;
        // Four bytes per pixel at the frame's own size, so a 5760x2880 frame needs 66,355,200
        // bytes. A new buffer is made on each call; the inherited buffer field is left alone.
        ByteBuffer out = ByteBuffer.allocateDirect(width * height * 4);
        out.order(ByteOrder.nativeOrder());
        // Set on the SDK just before the save call, so the saved picture uses this instance's
        // stabilisation.
        sdk.setStabilized(stabilized);
        long result = sdk.saveEditedImage(out, 0, 0, width, height, zoomEnabled, zoom, rollEnabled, roll,
                filterEnabled, filterModeIdx, setting.brightnessStrength, setting.contrastStrength,
                setting.saturationStrength, setting.sharpenStrength, smoothValue);
        if (listener == null)
            return;
        // A nonzero result is passed on as the error code. Success reports the crop as the whole
        // picture, origin 0,0 and full width and height.
        if (result != 0)
            listener.onInvalidImage(result);
        else
            listener.onRenderSuccess(out, width, height, 0, 0, width, height);
    }
}

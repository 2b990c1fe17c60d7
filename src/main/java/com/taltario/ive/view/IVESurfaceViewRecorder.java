package com.taltario.ive.view;

import android.content.Context;

/**
 * The surface view of the aftershot recorder, which records what the user sees while panning a
 * 360 video.
 */
public class IVESurfaceViewRecorder extends IVESurfaceView {

    public IVESurfaceViewRecorder(Context context) {
        super(context);
    }
}

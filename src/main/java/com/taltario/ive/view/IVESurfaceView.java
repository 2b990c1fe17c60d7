package com.taltario.ive.view;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The 360 view every screen shows media in: the cardboard view, with its results (snapshot,
 * invalid input, filter done) reported to one listener. They arrive on the GL thread.
 */
public class IVESurfaceView extends IveCardboardView {

    private IVEProcessResultListener listener;

    public IVESurfaceView(Context context) {
        super(context);
    }

    public void setIVEProcessResultListener(IVEProcessResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSnapshotSuccess(Bitmap bitmap) {
        super.onSnapshotSuccess(bitmap);
        if (listener != null)
            listener.onSnapshotSuccess(bitmap);
    }

    @Override
    protected void onInvalidInputImage(long result) {
        super.onInvalidInputImage(result);
        if (listener != null)
            listener.onInvalidInputImage(result);
    }

    @Override
    protected void onImageFilterCompleted(long result) {
        super.onImageFilterCompleted(result);
        if (listener != null)
            listener.onImageFilterCompleted(result);
    }

    public interface IVEProcessResultListener {
        void onSnapshotSuccess(Bitmap bitmap);

        void onInvalidInputImage(long result);

        void onImageFilterCompleted(long result);
    }
}

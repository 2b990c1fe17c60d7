// Stand-in for android-transcoder's InputSurface (an encoder's input surface made current for drawing); no EGL here.
package net.media.transcoder.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;

/**
 * Stands for the EGL surface of an encoder input. makeCurrent makes it the target of the
 * OutputSurfaceWrapper drawing on this thread; swapBuffers posts the drawn picture to the Surface
 * (where there is one) with its presentation time.
 */
public class InputSurfaceWrapper {
    private static final ThreadLocal<InputSurfaceWrapper> CURRENT = new ThreadLocal<>();

    private Surface surface;
    private Bitmap picture;
    private long presentationTimeNs;
    private int framesPosted;

    public InputSurfaceWrapper(Surface surface) {
        this.surface = surface;
    }

    static InputSurfaceWrapper current() {
        return CURRENT.get();
    }

    void draw(Bitmap bitmap) {
        picture = bitmap;
    }

    public void makeCurrent() {
        CURRENT.set(this);
    }

    public void setPresentationTime(long nsecs) {
        presentationTimeNs = nsecs;
    }

    public long getPresentationTime() {
        return presentationTimeNs;
    }

    public int getFramesPosted() {
        return framesPosted;
    }

    public boolean swapBuffers() {
        if (picture == null)
            return false;
        if (surface != null && surface.isValid()) {
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawBitmap(picture, 0, 0, null);
            surface.unlockCanvasAndPost(canvas);
        }
        framesPosted++;
        return true;
    }

    public void release() {
        if (CURRENT.get() == this)
            CURRENT.remove();
        if (surface != null)
            surface.release();
        surface = null;
        picture = null;
    }
}

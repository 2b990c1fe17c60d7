// Stand-in for a Surface's buffer queue under Robolectric: a canvas posted to a Surface made from a SurfaceTexture tells the texture a frame is available.
package com.taltario.stub.ive;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

/**
 * The legacy-graphics Surface; ShadowSurfaceFramesNative does the same over the native-graphics one.
 */
@Implements(value = Surface.class, shadowPicker = ShadowSurfaceFrames.Picker.class)
public class ShadowSurfaceFrames extends ShadowSurface {

    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowSurfaceFrames.class, ShadowSurfaceFramesNative.class);
        }
    }

    @Override
    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        super.unlockCanvasAndPost(canvas);
        frameAvailable(getSurfaceTexture());
    }

    /** What the buffer queue does on a device: the texture's listener runs on its handler's looper. */
    static void frameAvailable(SurfaceTexture texture) {
        if (texture != null) {
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        }
    }
}

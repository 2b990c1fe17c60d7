// Stand-in for a Surface's buffer queue under Robolectric: a canvas posted to a Surface made from a SurfaceTexture tells the texture a frame is available.
package com.taltario.stub.ive;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

@Implements(Surface.class)
public class ShadowSurfaceFrames extends ShadowSurface {

    @Override
    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        super.unlockCanvasAndPost(canvas);
        SurfaceTexture texture = getSurfaceTexture();
        if (texture != null) {
            // what the buffer queue does on a real device: the listener runs on its handler's looper
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        }
    }
}

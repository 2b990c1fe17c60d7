// Stand-in for a Surface's buffer queue under Robolectric's native graphics, which has no Surface over a SurfaceTexture: such a Surface is kept here and a canvas posted to it tells the texture a frame is available.
package com.taltario.stub.ive;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = Surface.class, minSdk = 26, shadowPicker = ShadowSurfaceFrames.Picker.class,
        isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowSurfaceFramesNative extends ShadowNativeSurface {
    /** Handles of the surfaces made from a texture, and their textures. */
    private static final AtomicLong HANDLES = new AtomicLong(0x5eed_0000_0000L);
    private static final Map<Long, WeakReference<SurfaceTexture>> TEXTURES = new ConcurrentHashMap<>();

    @RealObject
    private Surface surface;

    @Implementation
    protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) {
        long handle = HANDLES.incrementAndGet();
        TEXTURES.put(handle, new WeakReference<>(texture));
        return handle;
    }

    @Implementation
    protected static long nativeLockCanvas(long handle, Canvas canvas, Rect dirty) {
        return TEXTURES.containsKey(handle) ? handle : ShadowNativeSurface.nativeLockCanvas(handle, canvas, dirty);
    }

    @Override
    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        WeakReference<SurfaceTexture> texture = TEXTURES.get((Long) ReflectionHelpers.getField(surface, "mNativeObject"));
        if (texture == null) {
            super.unlockCanvasAndPost(canvas);
            return;
        }
        ReflectionHelpers.setField(surface, "mLockedObject", 0L);
        ShadowSurfaceFrames.frameAvailable(texture.get());
    }

    @Implementation
    protected static void nativeRelease(long handle) {
        if (!TEXTURES.containsKey(handle))
            ShadowNativeSurface.nativeRelease(handle);
    }

    @Implementation
    protected static boolean nativeIsValid(long handle) {
        return TEXTURES.containsKey(handle) || ShadowNativeSurface.nativeIsValid(handle);
    }
}

// Stand-in for GL read-back under Robolectric: glReadPixels returns the view the stand-in 360 renderer last drew on this thread.
package com.taltario.stub.ive;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@Implements(GLES20.class)
public class ShadowGLES20Pixels extends ShadowGLES20 {

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        StandInRenderer renderer = StandInRenderer.current();
        if (renderer != null && pixels instanceof ByteBuffer)
            renderer.readPixels(x, y, width, height, (ByteBuffer) pixels);
    }
}

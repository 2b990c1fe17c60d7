// Stand-in for the Cardboard SDK's CardboardView: drives its StereoRenderer from a Java render thread (no GL here).
package com.google.vrtoolkit.cardboard;

import android.content.Context;
import android.opengl.GLSurfaceView;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * A GLSurfaceView whose renderer is run by its own thread while the view is attached: once the
 * view has a size it gets onSurfaceCreated and onSurfaceChanged, then each frame onNewFrame, one
 * onDrawEye per eye (two in VR mode, side by side) and onFinishFrame. queueEvent runs on that
 * thread; onPause holds the frames; detaching shuts the renderer down.
 */
public class CardboardView extends GLSurfaceView {
    private static final long FRAME_MS = 16;

    private StereoRenderer renderer;
    private boolean vrMode = false;
    private final HeadTransform headTransform = new HeadTransform();
    private final ConcurrentLinkedQueue<Runnable> events = new ConcurrentLinkedQueue<>();
    private volatile boolean paused = false;
    private volatile boolean attached = false;
    private Thread renderThread;

    public CardboardView(Context context) {
        super(context);
    }

    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);

        void onDrawEye(Eye eye);

        void onFinishFrame(Viewport viewport);

        void onSurfaceChanged(int width, int height);

        void onSurfaceCreated(EGLConfig config);

        void onRendererShutdown();
    }

    public void setRenderer(StereoRenderer renderer) {
        this.renderer = renderer;
    }

    public void setVRModeEnabled(boolean enabled) {
        vrMode = enabled;
    }

    public boolean getVRMode() {
        return vrMode;
    }

    /**
     * Head tracking starts over from looking straight ahead.
     */
    public void resetHeadTracker() {
        headTransform.setQuaternion(0f, 0f, 0f, 1f);
    }

    /**
     * The pose the next frame is drawn with (the sensor's part).
     */
    public HeadTransform getHeadTransform() {
        return headTransform;
    }

    @Override
    public void queueEvent(Runnable r) {
        events.add(r);
    }

    @Override
    public void onPause() {
        paused = true;
    }

    @Override
    public void onResume() {
        paused = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (renderer != null && renderThread == null) {
            renderThread = new Thread(this::renderLoop, "CardboardView");
            renderThread.setDaemon(true);
            renderThread.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        Thread thread = renderThread;
        renderThread = null;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        super.onDetachedFromWindow();
    }

    private void runEvents() {
        Runnable r;
        while ((r = events.poll()) != null)
            r.run();
    }

    private void renderLoop() {
        int width = 0;
        int height = 0;
        boolean created = false;
        Eye mono = new Eye(Eye.Type.MONOCULAR);
        Eye left = new Eye(Eye.Type.LEFT);
        Eye right = new Eye(Eye.Type.RIGHT);
        Viewport full = new Viewport();
        try {
            while (attached) {
                runEvents();
                if (!paused && getWidth() > 0 && getHeight() > 0) {
                    if (!created) {
                        renderer.onSurfaceCreated(null);
                        created = true;
                    }
                    if (width != getWidth() || height != getHeight()) {
                        width = getWidth();
                        height = getHeight();
                        renderer.onSurfaceChanged(width, height);
                    }
                    renderer.onNewFrame(headTransform);
                    if (vrMode) {
                        left.getViewport().setViewport(0, 0, width / 2, height);
                        right.getViewport().setViewport(width / 2, 0, width / 2, height);
                        renderer.onDrawEye(left);
                        renderer.onDrawEye(right);
                    } else {
                        mono.getViewport().setViewport(0, 0, width, height);
                        renderer.onDrawEye(mono);
                    }
                    full.setViewport(0, 0, width, height);
                    renderer.onFinishFrame(full);
                }
                Thread.sleep(FRAME_MS);
            }
        } catch (InterruptedException e) {
            // detached
        } finally {
            renderer.onRendererShutdown();
            runEvents();
        }
    }
}

/*
 * Shows a player's video frames through a native SDK inside a Cardboard view, in mono or stereo
 * VR. Frames go from the player to a SurfaceTexture on an external OES texture. The
 * frame-available callback also hands raw pixel data to the SDK. The renderer then draws each eye
 * with the head-tracker orientation, touch drags and pinch zoom. Public setters only store values
 * and raise change flags. The draw methods consume those flags on the renderer thread, opening
 * image files, resending settings and pushing positions before drawing. The SDK and texture are
 * created in onSurfaceChanged and torn down by destroyRender, so every use checks for null.
 * Snapshots and offscreen renders read pixels back and pass them to overridable hooks.
 */
package com.taltario.ive.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Ints;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;
import com.taltario.ive.sdk.GPanoData;
import com.taltario.ive.sdk.IVEPosition;
import com.taltario.ive.sdk.IveNativeSdk;
import com.taltario.ive.util.AdobeCurveReader;
import com.taltario.ive.util.Curve;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;

import static android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
import static android.opengl.GLES20.*;

/**
 * Subclasses get results through the protected on... hooks, which here only log. The shown callers
 * reach them from the renderer's draw path, so they run on the rendering thread.
 */
public class IveCardboardView extends CardboardView {
    public static final String      TAG             = IveCardboardView.class.getName();

    private File                    acvFile;
    /**
     * Null until the first onSurfaceChanged creates it, and nulled again by destroyRender, so
     * every caller checks it first.
     */
    IveNativeSdk                    mSDK            = null;

    /**
     * Frame source. Its surface is set to mSTexture once both exist, and getFrameData is pulled on
     * each frame-available callback.
     */
    IVEPlayer                       mPlayer         = null;

    IVELiveClient                   mLiveClient     = null;

    /**
     * With VR off, false makes fireSettingChanged put the SDK in touch-only mode.
     */
    private boolean                 mSensorEnabled  = false;
    private boolean                 mTouchEnabled   = true;

    private SurfaceTexture          mSTexture       = null;
    /**
     * Single-element id of the external OES texture. Non-null also marks that the texture,
     * SurfaceTexture and SDK were set up.
     */
    private int[]                   mHTex           = null;
    /**
     * Set by the frame-available callback and onSurfaceChanged, and cleared once updateTexImage
     * latched the frame. It is read and written under the view's monitor because the callback and
     * the renderer may run on different threads.
     */
    private boolean                 mUpdateST       = false;
    /**
     * Head rotation written by onNewFrame and read by the draw methods, both on the renderer
     * thread.
     */
    private float[]                 mQuaternion     = new float[4];
    private boolean                 mNeedCalib      = true;
    private boolean                 mAutoZoomIn     = false;
    /**
     * Raised by setters whose value reaches the SDK. fireSettingChanged clears it only when an SDK
     * exists, so changes made before the surface is ready are sent after it is created.
     */
    private boolean                 mIsSettingChanged = false;
    /**
     * Zoom limits in the same units as setZoomLimit. Equal limits turn off all touch handling in
     * onTouchEvent.
     */
    private float                   mZoomMin        = 90;
    private float                   mZoomMax        = 180;
    private GestureDetector         mDoubleTapDetector;
    private ScaleGestureDetector    mScaleDetector;
    /**
     * Also passed to the IveNativeSdk constructor, so a new SDK starts with the current lock mode.
     */
    private boolean                 mEnableLockMode = true;
    private boolean                 mEnableStabilized = false;
    private boolean                 mEnableRoll     = false;
    private float                   mCurrentRoll    = 0;  //!< for device orientation
    private boolean                 showOnScreen    = true;
    /**
     * Set once the SDK received pixel data from the player. It paces the skip counter and gates
     * the one-shot offscreen render.
     */
    private boolean                 frameAvailable  = false;

    /**
     * Output size of the offscreen render used when the renderer does not draw on screen,
     * 2000x1000 unless setSaveImageSize changes it.
     */
    private int                     shareImageWidth = 2000;
    private int                     shareImageHeight = 1000;

    private ByteBuffer              frameBuffer     = null;

    private int                     mSkipCounter    = 0; //!< skip the frame immediately after switching player
    /**
     * Set by surface changes and setDeviceOrientation. It is passed as the SDK redraw flag only
     * for mono drawing in onDrawEyeWithSpecifiedViewport.
     */
    private boolean                 mForceRedraw    = true;
    /**
     * Monitor on which the render thread sleeps in power-saving mode and which
     * NotifyRenderingThread signals.
     */
    private Object                  mPowerSavingToken = new Object();
    /**
     * When true, a draw with no pending frame sleeps up to 30 ms in BALL view and 100 ms in other
     * views before drawing.
     */
    public boolean                  PowerSavingMode = true;

    /**
     * URI strings opened through the content resolver on the next draw; each paired flag marks a
     * pending load, and a null path clears the image.
     */
    private String                  mBackgroundImageFile = null;
    private boolean                 mBackgroundChanged = false;
    private String                  mForegroundImageFile = null;
    private boolean                 mForegroundChanged = false;

    /**
     * File URIs built by setARThemeResource, or null when the given file is not a regular file.
     */
    private String                  mAROverlayImageFile = null;
    private String                  mARBackgroundImageFile = null;
    private String                  mLittlePlanetBackgroundImageFile = null;
    private String                  mLittlePlanetOverlayImageFile = null;
    private boolean                 mOverlayChanged = false;

    /**
     * Request raised by generateSnapshot and served after the next on-screen draw.
     */
    private boolean doSnapShot = false;

    private boolean                 mCurrentPositionChanged = false;
    private IVEPosition             mCurrentPosition  = null;

    /**
     * When raised, the AR theme, its tone curve and the background type are resent together on the
     * next draw.
     */
    private boolean                 mARThemeResoureChanged = false;

    /**
     * Fraction from 0 to 1 by which the viewport height grows when the SDK asks to enlarge the
     * four-wall little planet; 0.5 turns a height of 1000 into 1500.
     */
    private float                   mViewportCenter = 0.0f;

    private int                     mLittlePlanetBGType = 1;

    /**
     * Last requested view mode. It is kept even without an SDK, reapplied by fireSettingChanged,
     * and it picks the power-saving wait time.
     */
    private IveNativeSdk.ViewMode viewMode = IveNativeSdk.ViewMode.BALL;

    /**
     * Requests an OpenGL ES 2 context with 5-6-5 colour bits, no alpha, an 8-bit depth buffer and
     * no stencil. It installs the default renderer and starts in mono mode through the override of
     * setVRModeEnabled below.
     */
    public IveCardboardView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setEGLConfigChooser(5, 6, 5, 0, 8, 0);
        setRenderer(new IVERender());
        mDoubleTapDetector = new GestureDetector(context, new DoubleTapListener());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setVRModeEnabled(false);
    }

    /**
     * A null renderer installs none here, leaving the subclass to set one; the EGL setup, gesture
     * detectors and mono start match the other constructors.
     */
    protected IveCardboardView(Context context, StereoRenderer renderer){
        super(context);
        setEGLContextClientVersion(2);
        setEGLConfigChooser(5, 6, 5, 0, 8, 0);
        if(renderer != null)
            setRenderer(renderer);
        mDoubleTapDetector = new GestureDetector(context, new DoubleTapListener());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setVRModeEnabled(false);
    }

    /**
     * Passing false makes the renderer skip on-screen drawing and instead do a single offscreen
     * render into the share-size buffer.
     */
    public IveCardboardView(Context context, boolean showScreenImmediately){
        super(context);
        Log.i(TAG, "new IveCardboardView");
        setEGLContextClientVersion(2);
        setEGLConfigChooser(5, 6, 5, 0, 8, 0);
        setRenderer(new IVERender(showScreenImmediately));
        mDoubleTapDetector = new GestureDetector(context, new DoubleTapListener());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setVRModeEnabled(false);
    }

    /**
     * Extract pan/tilt/roll data from quaternion
     * @param q GL quaternion
     * @param out array for [0]/pan, [1]/tilt, [2]/roll in degree
     */
    private static void GetPanTiltRoll(float[] q, double[] out) {
        // Reads the quaternion as x=q[0], y=q[1], z=q[2], w=q[3] and applies Euler-angle formulas,
        // scaling radians to degrees. asin yields NaN if its argument drifts past ±1, and the draw
        // methods treat a NaN as an invalid pose.
        double f1 = q[3], f2 = q[2], f3 = q[0], f4 = q[1];
        out[2] = Math.atan2(2.0 * ((f1*f2) + (f3*f4)), 1 - 2.0 * ((f2*f2) + (f3*f3))) * 180.0 / 3.1415;
        out[0] = Math.asin(2.0 * ((f1*f3) - (f4*f2))) * 180.0 / 3.1415;
        out[1] = -( Math.atan2(2.0 * ((f1*f4) + (f2*f3)), 1.0 - 2.0 * ((f3*f3) + (f4*f4))) * 180.0 ) / 3.1415;
    }

    /**
     * Wakes a render thread sleeping in the power-saving wait, so a new frame or surface change is
     * drawn without waiting for the timeout.
     */
    private void NotifyRenderingThread() {
        synchronized (mPowerSavingToken) {
            mPowerSavingToken.notifyAll();
        }
    }

    /**
     * Teardown goes through queueEvent so that texture deletion and SDK destruction run on the
     * renderer thread that owns the GL context. Clearing mHTex lets onSurfaceChanged rebuild
     * texture, SurfaceTexture and SDK. Raising mIsSettingChanged makes the rebuilt SDK receive
     * every stored setting.
     */
    private void destroyRender() {
        Log.d(TAG, "destroyRender:");
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null)
                    mPlayer.onDestroy();
                if (mSDK != null)
                    mSDK.destroy();
                mSDK = null;
                if (mHTex != null)
                    glDeleteTextures(1, mHTex, 0);
                mHTex = null;
                if (mSTexture != null)
                    mSTexture.release();
                mSTexture = null;
                mIsSettingChanged = true;
            }
		});
    }

    /**
     * Double tap zooms to the target only outside VR, and a long press recalibrates; both do
     * nothing until the SDK exists.
     */
    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onDoubleTap(MotionEvent e) {
            Log.d(TAG, "onDoubleTap: x="+e.getX()+" y="+e.getY());
            if (!getVRMode() && mSDK != null)
                mSDK.zoomToTarget();
            return super.onDoubleTap(e);
        }

        public void onLongPress(MotionEvent e) {
			if (mSDK != null)
                mSDK.calibrate();
        }
    }

    /**
     * Turns each scale factor into a signed percentage. A factor of 1.1 (fingers spreading) gives
     * -10 and 0.95 gives 5. Returning true makes the detector treat the event as handled and
     * measure the next factor from this span. onScaleEnd sends 0 to stop zooming.
     */
    class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (mSDK != null)
                mSDK.setZoomScale((1 - detector.getScaleFactor()) * 100);
            return true;
        }
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (mSDK != null)
                mSDK.setZoomScale(0);
        }
    }
    
    /**
     * The SDK gets pixel data from the player's getFrameData, not from the texture. A null frame
     * or a zero width or height skips that step, but the texture is still flagged for latching and
     * the renderer woken.
     */
    class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {
        @Override
        public void onFrameAvailable(SurfaceTexture st) {
            if (mPlayer != null) {
                IVEPlayer.FrameData frame = mPlayer.getFrameData();
                if (frame != null && frame.mWidth != 0 && frame.mHeight != 0) {
                        if( mSDK != null){
                        mSDK.onNewFrame(frame.mData, frame.mWidth, frame.mHeight);
                        frameAvailable = true;
                    }
                }
            }

            // Written under the view's monitor because this callback may run on a thread other
            // than the renderer, which reads the flag under the same lock before updateTexImage.
            synchronized (IveCardboardView.this) {
                mUpdateST = true;
            }
            NotifyRenderingThread();
        }
    }

    /**
     * Both draw paths run one per-frame sequence. They derive orientation, latch the video texture
     * and may sleep for power saving. Then they size the viewport, apply pending changes, draw,
     * and serve snapshot and auto-zoom requests.
     */
    class IVERender implements CardboardView.StereoRenderer {

        /**
         * Shadows the view's field of the same name; this copy chooses between on-screen drawing
         * and the one-shot offscreen render.
         */
        private boolean showOnScreen = true;
        /**
         * Set after the first offscreen render, so it happens once per renderer, and only after a
         * frame has reached the SDK.
         */
        private boolean _imageSaved = false;
        /**
         * While true, pending frames stay unlatched and mUpdateST stays set.
         */
        private boolean _disableSurfaceTextureUpdating = false;

        public IVERender(){
            super();
        }

        public IVERender(boolean showOnScreen) {
            super();
            this.showOnScreen = showOnScreen;
        }

        public void disableSurfaceTextureUpdating(boolean disable){
            _disableSurfaceTextureUpdating = disable;
        }

        @Override
        public void onDrawEye(Eye eye) {
            // After a player switch, each arriving frame is latched and dropped until mSkipCounter
            // reaches zero. With a counter of 2, the first two frames are consumed without
            // drawing. Draws with no new frame leave the counter unchanged, and the whole eye is
            // skipped meanwhile.
            if (mSkipCounter > 0) {
                if (frameAvailable) {
                    mSkipCounter--;
                    frameAvailable = false;
                    if (mSTexture != null)
                        mSTexture.updateTexImage();
                }
                return; // skip frame
            }
            if (mSDK != null) {
                // The second computed angle is passed as the first rotation argument and the first
                // as the second. With roll enabled, the roll argument is the value smoothTheRoll
                // returns.
                double[] out = new double[3];
                GetPanTiltRoll(mQuaternion, out);
                if (!Double.isNaN(out[0]) && !Double.isNaN(out[1]) && !Double.isNaN(out[2])) {
                    if (mEnableRoll)
                        mSDK.setScreenRotation((float)out[1], (float)out[0], smoothTheRoll((float)out[2]));
                    else
                        mSDK.setScreenRotation((float)out[1], (float)out[0], 0);
                } else {
                    // do continuous resetHeadTracker when invalid
                    resetHeadTracker();
                    mSDK.setScreenRotation(0, 0, 0);
                }
                synchronized (IveCardboardView.this) {
                    // In VR only the left eye latches, so both eyes of one frame show the same
                    // video image; in mono the single eye latches.
                    if (mSTexture != null && mUpdateST && (eye.getType() == Eye.Type.LEFT || !getVRMode())) {
                        if(_disableSurfaceTextureUpdating == false){
                            mSTexture.updateTexImage();
                            mUpdateST = false;
                        }
                    }
                }
                // The sleep is skipped when a frame is already pending and ends early when the
                // frame callback or onSurfaceChanged calls NotifyRenderingThread; an interrupt is
                // only logged.
                if (PowerSavingMode) {
                    synchronized (mPowerSavingToken) {
                        try {
                            if (!mUpdateST) {
                                // wait if there is no new frame
                                mPowerSavingToken.wait(viewMode != IveNativeSdk.ViewMode.BALL ? 100 : 30);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (mHTex != null) {
                    Viewport rect = eye.getViewport();
                    // Sizes for the SDK are rounded down to multiples of 4; 1082x1203 becomes
                    // 1080x1200. The non-enlarged GL viewport still uses the exact rectangle.
                    int width  = (rect.width / 4) * 4;
                    int height = (rect.height /4) * 4;
                    if (mSDK.ShouldEnlarge4WallLittlePlanet()) {
                        // The height grows by mViewportCenter, and the viewport moves down by the
                        // added amount so its top edge stays at the top of the eye's rectangle.
                        // With height 1000 and centre 0.5, the viewport is 1500 tall starting 500
                        // below rect.y. The enlarged height is also what the SDK and snapShot
                        // receive.
                        height = (int)((double)height * (1.0d + mViewportCenter));
                        int shift = -(height-rect.height);
                        glViewport(rect.x, rect.y + shift, width, height);
                        glScissor(rect.x, rect.y + shift, width, height);
                    } else {
                        glViewport(rect.x, rect.y, rect.width, rect.height);
                        glScissor(rect.x, rect.y, rect.width, rect.height);
                    }
                    // The flag is cleared before opening, so a failure is logged and not retried
                    // until setARThemeResource is called again. Both descriptors are closed by
                    // try-with-resources right after the SDK call, and the tone curve is reapplied
                    // along with the theme.
                    if(mARThemeResoureChanged) {
                        mARThemeResoureChanged = false;
                        try( ParcelFileDescriptor overlayfd = (mAROverlayImageFile  != null) ? getContext().getContentResolver().openFileDescriptor(Uri.parse(mAROverlayImageFile),  "r") : null;
                             ParcelFileDescriptor bgfd      = (mARBackgroundImageFile != null) ? getContext().getContentResolver().openFileDescriptor(Uri.parse(mARBackgroundImageFile), "r") : null;
                        ) {
                            mSDK.setARThemeResource(mLittlePlanetBGType,(overlayfd!=null)?overlayfd.getFileDescriptor() : null,(bgfd!=null)?bgfd.getFileDescriptor():null);
                            setToneCurve(acvFile);
                        } catch (Exception e){
                            Log.e(TAG, "setARThemeResource: ", e);
                        }
                    }
                    // A null path sends null to clear the background. An open failure is only
                    // logged, and the flag stays cleared.
                    if (mBackgroundChanged) {
                        mBackgroundChanged = false;
                        if (mBackgroundImageFile != null) {
                            try( ParcelFileDescriptor fd = getContext().getContentResolver().openFileDescriptor(Uri.parse(mBackgroundImageFile), "r")) {
                                FileDescriptor fileDescriptor = fd.getFileDescriptor();
                                Log.d(TAG, "SetBGImage:"+mBackgroundImageFile+"/"+fileDescriptor);
                                mSDK.setBGImage(fileDescriptor);
                            } catch (Exception e){
                                Log.e(TAG, "onDrawEye: ", e);
                            }
                        } else {
                            mSDK.setBGImage(null);
                        }
                    }
                    // Same handling as the background, sent through setFGImage.
                    if (mForegroundChanged) {
                        mForegroundChanged = false;
                        if (mForegroundImageFile != null) {
                            try( ParcelFileDescriptor fd = getContext().getContentResolver().openFileDescriptor(Uri.parse(mForegroundImageFile), "r")) {
                                FileDescriptor fileDescriptor = fd.getFileDescriptor();
                                Log.d(TAG, "SetFGImage:"+mForegroundImageFile+"/"+fileDescriptor);
                                mSDK.setFGImage(fileDescriptor);
                            } catch (Exception e){
                                Log.e(TAG, "onDrawEye: ", e);
                            }
                        } else {
                            mSDK.setFGImage(null);
                        }
                    }
                    // Settings are sent after resources and before drawing, so an SDK created in
                    // onSurfaceChanged has them before its first draw.
                    if (mIsSettingChanged) {
                        fireSettingChanged();
                    }
                    if(mCurrentPositionChanged) {
                        mSDK.SetCurrentPosition(mCurrentPosition);
                        mCurrentPositionChanged = false;
                    }

                    if(showOnScreen) {
                        long result = 0;
                        // Eye index 0 is left and 1 is right in VR; mono drawing always uses 0. A
                        // nonzero result is reported through onInvalidInputImage and the frame
                        // continues.
                        if (getVRMode())
                            result = mSDK.onDrawEye(eye.getType()==Eye.Type.LEFT?0:1, rect.x, rect.y, width, height, true,false);
                        else
                            result = mSDK.onDrawEye(0, rect.x, rect.y, width, height, true,false);

                        if(result != 0)
                            onInvalidInputImage(result);

                        // Reading back right after this draw captures the image just rendered. The
                        // request is served once and then cleared.
                        if(doSnapShot) {
                            snapShot(width,height);
                            doSnapShot = false;
                        }

                    }
                    else{

                        // The offscreen render waits for the first frame to reach the SDK and then
                        // runs once, at the share size rather than the viewport size.
                        if( !_imageSaved && frameAvailable ) {
                            _imageSaved = true;
                            Log.i(TAG, "onDrawEye width = " + shareImageWidth + " height = " + shareImageHeight);
                            renderToBuffer(shareImageWidth,shareImageHeight);
                        }

                    }
                    // The auto zoom runs after drawing, once per request, whether or not drawing
                    // goes on screen.
                    if (mAutoZoomIn) {
                        mAutoZoomIn = false;
                        mSDK.zoomToTarget();
                    }
                }
            }
        }

        /**
         * Same sequence as onDrawEye with a caller-supplied viewport. It does not honour
         * mSkipCounter, and in mono mode it passes mForceRedraw instead of true as the SDK redraw
         * flag. It issues GL calls and latches the texture, so it must run on the renderer thread.
         */
        public void onDrawEyeWithSpecifiedViewport(Eye eye, int x, int y, int width, int height) {
            if (mSDK != null) {
                double[] out = new double[3];
                GetPanTiltRoll(mQuaternion, out);
                if (!Double.isNaN(out[0]) && !Double.isNaN(out[1]) && !Double.isNaN(out[2])) {
                    if (mEnableRoll)
                        mSDK.setScreenRotation((float)out[1], (float)out[0], smoothTheRoll((float)out[2]));
                    else
                        mSDK.setScreenRotation((float)out[1], (float)out[0], 0);
                } else {
                    // do continuous resetHeadTracker when invalid
                    resetHeadTracker();
                    mSDK.setScreenRotation(0, 0, 0);
                }
                synchronized (IveCardboardView.this) {
                    if (mSTexture != null && mUpdateST && (eye.getType() == Eye.Type.LEFT || !getVRMode()) ) {
                        if(_disableSurfaceTextureUpdating == false) {
                            mSTexture.updateTexImage();
                            mUpdateST = false;
                        }
                    }
                }
                if (PowerSavingMode) {
                    synchronized (mPowerSavingToken) {
                        try {
                            if (!mUpdateST) {
                                // wait if there is no new frame
                                mPowerSavingToken.wait(viewMode != IveNativeSdk.ViewMode.BALL ? 100 : 30);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (mHTex != null) {
                    int rectWidth  = (width / 4) * 4;
                    int rectHeight = (height /4) * 4;
                    if (mSDK.ShouldEnlarge4WallLittlePlanet()) {
                        // Here the shift uses the rounded height; with 1000 and centre 0.5 the
                        // viewport is 1500 tall starting 500 below y.
                        int enlargedHeight = (int)((double)rectHeight * (1.0d + mViewportCenter));
                        int shift = -(enlargedHeight-rectHeight);
                        glViewport(x, y + shift, rectWidth, enlargedHeight);
                        glScissor(x, y + shift, rectWidth, enlargedHeight);
                        // Carries the enlarged height into the SDK draw and into snapShot, which
                        // divides it back out.
                        rectHeight = enlargedHeight;
                    } else {
                        glViewport(x, y, width, height);
                        glScissor(x, y, width, height);
                    }
                    // Pending theme, image, setting and position changes are applied exactly as in
                    // onDrawEye.
                    if(mARThemeResoureChanged) {
                        mARThemeResoureChanged = false;
                        try( ParcelFileDescriptor overlayfd = (mAROverlayImageFile  != null) ? getContext().getContentResolver().openFileDescriptor(Uri.parse(mAROverlayImageFile),  "r") : null;
                             ParcelFileDescriptor bgfd      = (mARBackgroundImageFile != null) ? getContext().getContentResolver().openFileDescriptor(Uri.parse(mARBackgroundImageFile), "r") : null;
                        ) {
                            mSDK.setARThemeResource(mLittlePlanetBGType,(overlayfd!=null)?overlayfd.getFileDescriptor() : null,(bgfd!=null)?bgfd.getFileDescriptor():null);
                            setToneCurve(acvFile);
                        } catch (Exception e){
                            Log.e(TAG, "onDrawEye: ", e);
                        }
                    }
                    if (mBackgroundChanged) {
                        mBackgroundChanged = false;
                        if (mBackgroundImageFile != null) {
                            try( ParcelFileDescriptor fd = getContext().getContentResolver().openFileDescriptor(Uri.parse(mBackgroundImageFile), "r")) {
                                FileDescriptor fileDescriptor = fd.getFileDescriptor();
                                Log.d(TAG, "SetBGImage:"+mBackgroundImageFile+"/"+fileDescriptor);
                                mSDK.setBGImage(fileDescriptor);
                            } catch (Exception e){
                                Log.e(TAG, "onDrawEye: ", e);
                            }
                        } else {
                            mSDK.setBGImage(null);
                        }
                    }
                    if (mForegroundChanged) {
                        mForegroundChanged = false;
                        if (mForegroundImageFile != null) {
                            try( ParcelFileDescriptor fd = getContext().getContentResolver().openFileDescriptor(Uri.parse(mForegroundImageFile), "r")) {
                                FileDescriptor fileDescriptor = fd.getFileDescriptor();
                                Log.d(TAG, "SetFGImage:"+mForegroundImageFile+"/"+fileDescriptor);
                                mSDK.setFGImage(fileDescriptor);
                            } catch (Exception e){
                                Log.e(TAG, "onDrawEye: ", e);
                            }
                        } else {
                            mSDK.setFGImage(null);
                        }
                    }
                    if (mIsSettingChanged) {
                        fireSettingChanged();
                    }
                    if(mCurrentPositionChanged) {
                        mSDK.SetCurrentPosition(mCurrentPosition);
                        mCurrentPositionChanged = false;
                    }

                    if(showOnScreen) {
                        long result = 0;
                        if (getVRMode())
                            result = mSDK.onDrawEye(eye.getType()==Eye.Type.LEFT?0:1, x, y, rectWidth, rectHeight, true,false);
                        else
                            result = mSDK.onDrawEye(0, x, y, rectWidth, rectHeight, mForceRedraw,false);

                        if(result != 0)
                            onInvalidInputImage(result);

                        if(doSnapShot) {
                            snapShot(rectWidth,rectHeight);
                            doSnapShot = false;
                        }

                    }
                    else{

                        if( !_imageSaved && frameAvailable ) {
                            _imageSaved = true;
                            Log.i(TAG, "onDrawEye width = " + shareImageWidth + " height = " + shareImageHeight);
                            renderToBuffer(shareImageWidth,shareImageHeight);
                        }

                    }
                    if (mAutoZoomIn) {
                        mAutoZoomIn = false;
                        mSDK.zoomToTarget();
                    }
                }
            }
        }

        @Override
        public void onSurfaceCreated(EGLConfig config) {
            Log.d(TAG, "onSurfaceCreated:");
        }

        @Override
        public void onSurfaceChanged(int width, int height) {
            Log.d(TAG, "onSurfaceChanged:"+width+"x"+height);
            // The texture, SurfaceTexture and SDK are created once, on the first surface change;
            // later size changes only flag a frame and force a redraw. Edge clamping and nearest
            // filtering apply to the external texture the SurfaceTexture fills.
            if (mHTex == null) {
                mHTex = new int[1];
                glGenTextures(1, mHTex, 0);
                glBindTexture(GL_TEXTURE_EXTERNAL_OES, mHTex[0]);
                glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
                glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
                glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
                glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
                mSTexture = new SurfaceTexture(mHTex[0]);
                mSTexture.setOnFrameAvailableListener(new FrameAvailableListener());
                // The SDK is bound to this texture id. mIsSettingChanged makes the first draw send
                // the remaining settings and the stored view mode.
                mSDK = new IveNativeSdk(mHTex[0],mEnableLockMode);
                // Attaches a player that was set before the surface existed, completing the lazy
                // setup done in setPlayer.
                if (mPlayer != null) {
                    mPlayer.setSurface(mSTexture);
                }
                mIsSettingChanged = true;
            }
            // Marking a pending frame and waking the renderer makes the next draw latch and redraw
            // promptly after the resize.
            synchronized (IveCardboardView.this) {
                mUpdateST = true;
            }
            mForceRedraw = true;
            NotifyRenderingThread();
        }

        @Override
        public void onRendererShutdown() {
            // Wakes a sleeping render thread, destroys the player, and then queues the GL-side
            // teardown.
            Log.d(TAG, "onRendererShutdown:");
            NotifyRenderingThread();
            if (mPlayer != null)
                mPlayer.onDestroy();
            destroyRender();
        }

        @Override
        public void onFinishFrame(Viewport viewport) {
            // do nothing
        }

        @Override
        public void onNewFrame(HeadTransform headTransform) {
            // Runs once per frame before the eyes are drawn. The stored quaternion is what
            // GetPanTiltRoll reads in the draw methods.
            headTransform.getQuaternion(mQuaternion, 0);
        }

    }

    /**
     * Touch-only mode is chosen only outside VR with sensors off. The generic lock and stabilize
     * values go first, then switchViewType reapplies the stored mode so its per-mode values
     * replace them. Without an SDK nothing is sent and mIsSettingChanged stays raised for the next
     * draw.
     */
    protected void fireSettingChanged() {
        if (mSDK != null) {
            boolean inVR = getVRMode();
            if (!inVR && !mSensorEnabled)
                mSDK.setTouchOnly(true);
            else
                mSDK.setTouchOnly(false);
            mSDK.setVRMode(getVRMode());
            mSDK.setZoomLimits(mZoomMin, mZoomMax);
            mSDK.setStabilized(mEnableStabilized);
            mSDK.setLockedMode(mEnableLockMode);
            // switchViewType takes the mode from its argument and overwrites viewMode, so the
            // stored mode is saved first and passed back in.
            IveNativeSdk.ViewMode temp = viewMode;
            viewMode = IveNativeSdk.ViewMode.BALL;
            switchViewType(temp);
            mIsSettingChanged = false;
        }
    }

    /**
     * Returns null until the SDK exists.
     */
    public IVEPosition getCurrentPosition() {
        return (mSDK != null) ? mSDK.GetCurrentPosition() : null;
    }

    public boolean isLockModeEnabled() {
        return mEnableLockMode;
    }

    public boolean isSensorEnabled() {
        return mSensorEnabled;
    }

    public boolean isStabilizedEnabled() {
        return mEnableStabilized;
    }

    public boolean isTouchEnabled() {
        return mTouchEnabled;
    }

    @Override
public boolean onTouchEvent(MotionEvent event) {
    // Input is forwarded only when a zoom range exists, touch is enabled and the SDK exists. The
    // event is consumed in every case. getAction is not masked, so extra fingers going down or up
    // fall to default, and moves report the first pointer's position.
    if (mZoomMin != mZoomMax && mTouchEnabled && mSDK != null) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mSDK.touchesBegan(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                mSDK.touchesEnded();
                break;
            case MotionEvent.ACTION_MOVE:
                if( event.getPointerCount() > 0 )
                    mSDK.touchesMoved(event.getX(), event.getY());
                break;
            default:
                break;
        }

        // The gesture detectors see only events that passed the check above, so pinch zoom and
        // double tap stop together with dragging.
        mScaleDetector.onTouchEvent(event);
        mDoubleTapDetector.onTouchEvent(event);
    }

    return true;
}

    public void resetSDK() {
        if(mSDK != null)
            mSDK.resetSDK();
    }

    public void scrollToBack() {
        if(mSDK != null)
            mSDK.scrollToBack();
    }

    public void setARThemeResource(int littlePlanetBgType, File ARthemeOverlay, File ARthemeCenterImage, File acvFile, float viewportCenter) {

        // These range checks run only when assertions are enabled; otherwise any value is stored
        // and used to scale the viewport.
        assert viewportCenter >= 0.0f;
        assert viewportCenter <= 1.0f;

        // Only regular files are kept, as file URIs for the content resolver; null, missing files
        // and directories become null. The tone-curve file is stored as given and read on the next
        // draw, together with the rest.
        if(ARthemeOverlay != null && ARthemeOverlay.isFile())
            mAROverlayImageFile = ARthemeOverlay.toURI().toString();
        else
            mAROverlayImageFile = null;

        if(ARthemeCenterImage != null && ARthemeCenterImage.isFile())
            mARBackgroundImageFile = ARthemeCenterImage.toURI().toString();
        else
            mARBackgroundImageFile = null;

        this.acvFile = acvFile;

        if( mViewportCenter != viewportCenter )
            mViewportCenter = viewportCenter;

        mLittlePlanetBGType = littlePlanetBgType;

        mARThemeResoureChanged = true;

    }

    /**
     * Zoom to the target on the next drawn frame
     */
    public void setAutoZoomIn() {
        mAutoZoomIn = true;
    }

    public void setBackgroundImageFile(String backgroundImageFile) {
        // Paths are compared by reference, so an equal but distinct string still triggers a
        // reload, while passing the same object again does not.
        if (mBackgroundImageFile != backgroundImageFile) {
            mBackgroundImageFile = backgroundImageFile;
            mBackgroundChanged = true;
        }
    }

    /**
     * Each call marks the position pending, even for the same object, so it is resent on the next
     * draw.
     */
    public void setCurrentPosition(IVEPosition currentPosition) {
        mCurrentPosition = currentPosition;
        mCurrentPositionChanged = true;
    }

    /**
     * Set device orientation, it will affect screen rotation
     * @param orientation one of 0, 1, 2, 3
     */
    public void setDeviceOrientation(int orientation) {
        // Maps 0, 1, 2 and 3 to rolls of 0, -90, 180 and 90 degrees. Any other value leaves the
        // roll as it was but still forces a redraw. The roll feeds the screen rotation when roll
        // is enabled and rotates snapshots in generateBitmap.
        switch (orientation) {
            case 0:
                mCurrentRoll = 0;
                break;
            case 1:
                mCurrentRoll = -90;
                break;
            case 2:
                mCurrentRoll = 180;
                break;
            case 3:
                mCurrentRoll = 90;
                break;
        }
        mForceRedraw = true;
    }
    public void setForegroundImageFile(String foregroundImageFile) {
        if (mForegroundImageFile != foregroundImageFile) {
            mForegroundImageFile = foregroundImageFile;
            mForegroundChanged = true;
        }
    }

    /**
     * Set Live client
     * @param client live client
     */
    public void setLiveClient(IVELiveClient client) {
        // Acts only on a change of client. Without a client, sensor, roll and lock mode are
        // switched on; with one they are switched off, and the setters raise mIsSettingChanged
        // where needed.
        if (mLiveClient != client) {
            mLiveClient = client;
            if (mLiveClient == null) {
                setSensorEnabled(true);
                setRollEnabled(true);
                setLockModeEnabled(true);
            } else {
                setSensorEnabled(false);
                setRollEnabled(false);
                setLockModeEnabled(false);
            }
        }
    }

    /**
     * Enable/disable the lock mode.
     * @param enabled true to enable lock mode
     */
    public void setLockModeEnabled(boolean enabled) {
        Log.d(TAG, "setLockModeEnabled:"+enabled);
        // Only a real change raises mIsSettingChanged, so repeating the current value does not
        // resend settings.
        if (mEnableLockMode != enabled)
            mIsSettingChanged = true;
        mEnableLockMode = enabled;
    }

    /**
     * Set player to open the source of texture
     * @param player the target player
     */
    public void setPlayer(IVEPlayer player, int skipCounter) {
        // The skip counter is updated only when the player changes. resetSDK clears SDK state for
        // the new source. If the surface exists, the player gets it now; otherwise
        // onSurfaceChanged attaches it.
        if (player != mPlayer) {
            mSkipCounter = skipCounter;
            // save the player for lazy initialization
            mPlayer = player;
            if (mSDK != null)
                mSDK.resetSDK();
            // set surface if the surface has been created
            if (mPlayer != null && mSTexture != null)
                mPlayer.setSurface(mSTexture);
            mIsSettingChanged = true;
        }
    }

    public void setReloadMarker() {
        if(mSDK != null)
            mSDK.setReloadMarker();
    }

    /**
     * Needs no settings flag because the roll is sent with the screen rotation on every draw.
     */
    public void setRollEnabled(boolean enabled) {
        mEnableRoll = enabled;
    }

    /**
     * Affects only the one-shot offscreen render, so it must be called before that render happens.
     */
    void setSaveImageSize(int width, int height) {
        shareImageWidth  = width;
        shareImageHeight = height;
    }

    public void setSensorEnabled(boolean enabled) {
        Log.d(TAG, "setSensorEnabled:"+enabled);
        if (mSensorEnabled != enabled)
            mIsSettingChanged = true;
        mSensorEnabled = enabled;
    }

    /**
     * Enable stabilized state
     * @param enabled true to enable stabilized mode
     */
    public void setStabilizedEnabled(boolean enabled) {
        Log.d(TAG, "setStabilizedEnabled:"+enabled);
        if (mEnableStabilized != enabled)
            mIsSettingChanged = true;
        mEnableStabilized = enabled;
    }

    /**
     * Checked on each touch event; nothing is sent to the SDK.
     */
    public void setTouchEnabled(boolean enabled) {
        Log.d(TAG, "setTouchEnabled:"+enabled);
        mTouchEnabled = enabled;
    }

    @Override
    public void setVRModeEnabled(boolean enabled) {
        Log.d(TAG, "setVRModeEnabled:"+enabled);
        // Compared before calling super, so only a real switch makes the next draw resend
        // touch-only and VR mode.
        if (getVRMode() != enabled)
            mIsSettingChanged = true;
        super.setVRModeEnabled(enabled);
    }

    /**
     * The zoom limit of angle value
     * @param limitA limit A of angle value
     * @param limitB limit B of angle value
     */
    public void setZoomLimit(float limitA, float limitB) {
        Log.d(TAG, "setZoomLimit:"+limitA+"~"+limitB);
        // The limits are sorted, so setZoomLimit(120, 60) stores 60 to 120. They go to the SDK at
        // once when it exists, otherwise through fireSettingChanged after it is created.
        float zoomMin = Math.min(limitA, limitB);
        float zoomMax = Math.max(limitA, limitB);
        if (mZoomMin != zoomMin || mZoomMax != zoomMax) {
            mZoomMin = zoomMin;
            mZoomMax = zoomMax;
            if (mSDK != null)
                mSDK.setZoomLimits(mZoomMin, mZoomMax);
            else
                mIsSettingChanged = true;
        }
    }
    
    // Privates ------------------
    private float smoothTheRoll(float roll) {
        return mCurrentRoll;
    }

    private void snapShot(int width, int height) {
        // The draw passes the enlarged height, so dividing by 1 + mViewportCenter recovers the
        // visible height; 1500 with centre 0.5 gives 1000.
        if (mSDK.ShouldEnlarge4WallLittlePlanet()) {
            height = (int)((double)height / (1.0d + mViewportCenter));
        }
        // The data starts as the whole drawn area. getEstimationSize fills in the region to read,
        // and its width and height size the buffer.
        GPanoData data = new GPanoData();
        data.top = 0;
        data.left = 0;
        data.width = width;
        data.fullWidth = width;
        data.height = height;
        data.fullHeight = height;
        if( mSDK != null ) {
            mSDK.getEstimationSize(data);
            // Four bytes per RGBA pixel. Native order matters because generateBitmap reads the
            // bytes back as ints.
            ByteBuffer shareImageBuffer = ByteBuffer.allocate(data.width * data.height * 4);
            shareImageBuffer.order(ByteOrder.nativeOrder());
            GLES20.glReadPixels(data.left, data.top, data.width, data.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, shareImageBuffer);
            onSnapshotSuccess(generateBitmap(shareImageBuffer, data.width, data.height));
        }
    }

    protected void onSnapshotSuccess(Bitmap bitmap) {
        Log.i(TAG, "IveCardboardView.onSnapshotSuccess");
    }

    protected void onInvalidInputImage(long result) {
        Log.i(TAG, "IveCardboardView.onInvalidInputImage:" + result);
    }

    protected void onImageFilterCompleted(long result) {
        Log.i(TAG, "IveCardboardView.onImageFilterCompleted:"+ result);
    }

    protected void onOffscreenRenderSuccess(ByteBuffer buffer, int fullWidth, int fullHeight, int top, int left, int outputWidth, int outputHeight) {
        Log.i(TAG, "IveCardboardView.onOffscreenRenderSuccess:" + fullWidth + "*" + fullHeight);
    }

    private void renderToBuffer(int width, int height) {
        // A direct buffer of width*height*4 bytes, which is 8,000,000 bytes at the default
        // 2000x1000, for the SDK to render into off screen.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height*4);
        buffer.order(ByteOrder.nativeOrder());

        GPanoData data = new GPanoData();

        if (mSDK != null) {
            // The SDK fills data with the full size and the crop rectangle, which go to
            // onOffscreenRenderSuccess with the buffer; without an SDK no callback runs.
            mSDK.onDrawBuffer(buffer, 0, 0, width, height, data);
            Log.i(TAG, "panoData:" + data.top+","+ data.left +" "+ data.width + "x" + data.height);
            onOffscreenRenderSuccess(buffer, data.fullWidth, data.fullHeight, data.top, data.left, data.width, data.height);
        }
    }

    private void rgbaToYuv420sp(byte[] yuv420sp, int[] rgba, int width, int height) {
        int frameIndexT = 0;
        int yIndex = 0;
        int uvIndex = frameIndexT + width * height;
        int a, R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {

                a = (rgba[index] & 0xff000000) >> 24; // a is not used obviously
                R = (rgba[index] & 0xff0000) >> 16;
                G = (rgba[index] & 0xff00) >> 8;
                B = (rgba[index] & 0xff) >> 0;

                // well known RGB to YUV algorithm
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                // a plane of Y followed by interleaved U and V samples, taken on
                // every other pixel and every other scanline
                yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                if (j % 2 == 0 && index % 2 == 0) {
                    yuv420sp[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                    yuv420sp[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                }

                index++;
            }
        }
    }

    private void saveYuvFile(ByteBuffer buffer, int width, int height) {
        Log.i(TAG, "saveYuvFile");
        byte[] yuvArray = new byte[(width*height*3/2)];
        transcodeFrame(yuvArray, buffer, width, height);

        byte yuvBytes[] = yuvArray;

        try{
            FileOutputStream file = new FileOutputStream("/sdcard/Download/testyuv");
            file.write(yuvBytes);
            file.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveRgbaFile(ByteBuffer buffer, int width, int height) {
        Log.i(TAG, "saveYuvFile");
        byte[] rgbaBytes = new byte[buffer.capacity()];
        buffer.position(0);
        buffer.get(rgbaBytes);

        try{
            FileOutputStream file = new FileOutputStream("/sdcard/Download/testrgba");
            file.write(rgbaBytes);
            file.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void transcodeFrame(byte[] b2, ByteBuffer b1, int width, int height) {
        int rgba[] = new int[width*height];
        IntBuffer intBuf = b1.asIntBuffer();
        intBuf.get(rgba);
        Log.i(TAG, "rgba array size = "+rgba.length);
        for(int i=0; i<width*height; i++) {
            int pixel = rgba[i];
            int red = pixel & 0x000000ff;
            int blue = pixel & 0x00ff0000;
            rgba[i] = rgba[i] & 0xff00ff00 | red << 16 | blue >> 16;
        }
        rgbaToYuv420sp(b2, rgba, width, height);
        Log.i(TAG, "yuv array size = "+b2.length);
    }

    private void transmitToLive(int width, int height) {
        Log.i(TAG, "transmitToLive "+width+"*"+height);
        if (frameBuffer == null) {
            frameBuffer = ByteBuffer.allocateDirect(width * height * 4);
            frameBuffer.order(ByteOrder.nativeOrder());
        }
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, frameBuffer);
    }

    private void setToneCurve(File acvFile) throws Exception{
        // Table of 256 entries of 4 bytes each (red, green, blue, then alpha 255), 1024 bytes in
        // all.
        byte[] toneCurveArray = new byte[1024];

        if(acvFile != null) {

            // Curves 1 to 3 of the file give red, green and blue. Reading errors propagate as
            // exceptions, and both draw methods catch and log them.
            AdobeCurveReader lut = new AdobeCurveReader();
            lut.readACV(acvFile.toURI().toURL());

            Curve[] curves = lut.getCurves();

            Log.d(TAG, "Curve count from .acv file: " + curves.length);

            assert curves.length >= 4;

            byte[] myrgbCurve = Bytes.toArray(Ints.asList(curves[0].splineInterpolate()));
            // Guava narrows each interpolated int to a byte, so 200 becomes -56; the & 0xff below
            // keeps the same bit pattern.
            byte[] red = Bytes.toArray(Ints.asList(curves[1].splineInterpolate()));
            byte[] green = Bytes.toArray(Ints.asList(curves[2].splineInterpolate()));
            byte[] blue = Bytes.toArray(Ints.asList(curves[3].splineInterpolate()));

            for (int i = 0; i < 256; i++) {
                toneCurveArray[i * 4] = (byte) (red[i] & 0xff);
                toneCurveArray[i * 4 + 1] = (byte) (green[i] & 0xff);
                toneCurveArray[i * 4 + 2] = (byte) (blue[i] & 0xff);
                toneCurveArray[i * 4 + 3] = (byte) 255;
            }

        } else{
            // Creating linear tone curve
            for (int i = 0; i < 256; i++) {
                // Identity mapping: entry 128 becomes (128, 128, 128, 255).
                toneCurveArray[i * 4] = (byte) i;
                toneCurveArray[i * 4 + 1] = (byte) i;
                toneCurveArray[i * 4 + 2] = (byte) i;
                toneCurveArray[i * 4 + 3] = (byte) 255;
            }
        }

        assert mSDK != null;

        // Copied into a direct buffer in native order for the SDK; without an SDK the table is
        // dropped.
        if( mSDK != null ){
            ByteBuffer toneCurve = ByteBuffer.allocateDirect(1024);
            toneCurve.order(ByteOrder.nativeOrder());
            toneCurve.put(toneCurveArray);
            mSDK.setToneCurveByteArray(toneCurve);
        }

    }

    /**
     * Only records the request. The next on-screen draw reads the pixels and calls
     * onSnapshotSuccess on the renderer thread.
     */
    public void generateSnapshot(){
        doSnapShot = true;
    }

   private Bitmap generateBitmap(ByteBuffer buffer,int width,int height){
        Log.i( TAG, "generateBitmap");
        Bitmap bitmap;
        Bitmap result;
        Matrix matrix;

        int[] array = new int[width * height];
        // With native order on a little-endian device, the bytes R, G, B, A read as the int
        // 0xAABBGGRR.
        buffer.asIntBuffer().get(array);
        for (int i = 0; i < array.length ; i++)
        {
            // Swapping bits 0-7 with bits 16-23 gives the 0xAARRGGBB layout Bitmap expects; opaque
            // red 0xFF0000FF becomes 0xFFFF0000.
            array[i] = ((array[i] & (0xFF000000 | 0x0000FF00)) | ((array[i] & 0x000000FF) << 16) | ((array[i] & 0x00FF0000) >> 16));
        }

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // glReadPixels returns the bottom row first, so starting at the last row with a stride of
        // -width flips the image upright.
        bitmap.setPixels(array, width*(height-1), -width, 0, 0, width, height);

        if (mEnableRoll) {
            // A roll of 0 stays 0, while -90, 180 and 90 become rotations of 90, 360 and 270
            // degrees. The rotation is filtered.
            float roll = (mCurrentRoll == 0) ? mCurrentRoll : 180 + mCurrentRoll;
            matrix = new Matrix();
            matrix.postRotate(roll);
            result = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        } else {
            result = Bitmap.createBitmap(bitmap, 0, 0, width, height);
        }
        // Frees the unrotated intermediate once the returned bitmap has been built from it.
        if(  bitmap != null && bitmap.isRecycled() == false ) {
            bitmap.recycle();
        }

        return result;
    }

    /**
     * Stores the mode even without an SDK, for fireSettingChanged to reapply later; the stored
     * mode also sets the power-saving wait. BALL uses the user's lock and stabilize values, and
     * LITTLEPLANET forces unlocked and stabilized. The wide-angle modes and EQUIRECT force
     * unlocked and call the two-argument setStabilized(false, true) in place of plain
     * stabilization. Wide-angle does so whenever stabilization is on, EQUIRECT only when lock mode
     * is also on.
     */
    public void switchViewType(IveNativeSdk.ViewMode ViewType){
        viewMode = ViewType;
        if( mSDK != null ){
            switch (viewMode) {
                case BALL:{
                    mSDK.setLockedMode(mEnableLockMode);
                    mSDK.setStabilized(mEnableStabilized);
                    break;
                }
                case LITTLEPLANET:{
                    mSDK.setLockedMode(false);
                    mSDK.setStabilized(true);
                    break;
                }
                case WIDE_ANGLE:
                case ULTRA_WIDE_ANGLE: {
                    mSDK.setLockedMode(false);
                    if (mEnableStabilized) {
                        mSDK.setStabilized(false,true);
                    } else {
                        mSDK.setStabilized(mEnableStabilized);
                    }
                    break;
                }
                case EQUIRECT: {
                    mSDK.setLockedMode(false);
                    if (mEnableLockMode && mEnableStabilized) {
                        mSDK.setStabilized(false,true);
                    } else {
                        mSDK.setStabilized(mEnableStabilized);
                    }
                    break;
                }
                default:
                    break;
            }
            // Runs after the lock and stabilize values, so the SDK switches mode with them already
            // set.
            mSDK.switchMode(viewMode);
        }
    }
}

/*
 * Decodes an image file into a bitmap on a new thread and copies its pixels into a direct
 * ByteBuffer kept in mFrameData, which callers read through getFrameData. When a surface has been
 * set, each decode also locks and posts a 1x1 region of it, so the texture gets a new frame while
 * the pixels travel in mFrameData; setSurface does the same for a photo decoded earlier. The
 * decode block, setSurface and onDestroy synchronize on the instance around mFrameData and
 * mSurface. Results reach one PhotoIVEPlayerListener on the main thread, and onPause disposes
 * pending decodes.
 */
package com.taltario.pi.solo.camera.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import com.google.common.base.Preconditions;
import com.taltario.ive.view.IVEPlayer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableOnSubscribe;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.common.collect.Lists;

public class PhotoIVEPlayer implements IVEPlayer {

    public static final String TAG = PhotoIVEPlayer.class.getName();
    private PhotoIVEPlayerListener listener;
    private SurfaceTexture mSurfaceTexture = null;
    private Context mContext = null;
    private Surface mSurface = null;
    private FrameData mFrameData = null;
    /**
     * Set by the first setSurface call and never cleared.
     */
    private boolean drawOnSurface;
    /**
     * Weak references let onPause dispose live subscriptions; entries whose Disposable has been
     * collected are just dropped.
     */
    private List<WeakReference<Disposable>> rxReferences = Lists.newArrayList();

    public PhotoIVEPlayer(Context context) {
        mContext = Preconditions.checkNotNull(context);
    }

    /**
     * The URI's path is opened as a local file. The asserts take effect only when assertions are
     * enabled.
     */
    public void displayPhoto(Uri uri) throws IOException {
        Log.v(TAG, "request displayPhoto: " + uri.getPath());
        final File file = new File(Preconditions.checkNotNull(uri).getPath());
        assert file.exists();
        assert file.isFile();

        io.reactivex.Completable.create((CompletableOnSubscribe) e -> {
            Bitmap bitmap = null;
            try (FileInputStream in = new FileInputStream(file)) {
                bitmap = BitmapFactory.decodeStream(in);
                // Bytes of pixel data; for example, 4000x3000 at ARGB_8888 is 4000*3000*4 =
                // 48,000,000.
                int size = bitmap.getByteCount();
                synchronized (PhotoIVEPlayer.this) {
                // The buffer and its dimensions come from the first photo decoded after creation
                // or onDestroy. Later photos are copied into that same buffer, so they must fit
                // its capacity.
                if (null == mFrameData) {
                    mFrameData = new IVEPlayer.FrameData(null, bitmap.getWidth(), bitmap.getHeight());
                    mFrameData.mData = ByteBuffer.allocateDirect(size);
                }
                // Rewinding makes each copy start at position 0, overwriting the previous photo.
                mFrameData.mData.rewind();
                bitmap.copyPixelsToBuffer(mFrameData.mData);
                if (drawOnSurface && null != mSurface) {
                    // lock and post only a 1x1 region of the surface
                    Rect dirty = new Rect(0, 0, 1, 1);
                    final Canvas canvas = mSurface.lockCanvas(dirty);
                    mSurface.unlockCanvasAndPost(canvas);
                }
                }

                if (!e.isDisposed()) {
                    e.onComplete();
                }
            } catch (Exception exp) {
                Log.e(TAG, "subscribeActual: ", exp);
                if (!e.isDisposed()) {
                    e.onError(exp);
                }
            } finally {
                // The pixels have already been copied, so the bitmap is recycled on success and on
                // failure alike.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }).retry(10L).subscribeOn(io.reactivex.schedulers.Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onComplete() {
                        Log.v(TAG, "onComplete: display photo " + uri.toString());
                        if (listener != null) {

                            listener.onDisplay();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: can't display photo ", e);

                        if (listener != null) {
                            listener.onError(e);
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        rxReferences.add(new WeakReference<Disposable>(disposable));
                    }
                });

    }

    @Override
    public FrameData getFrameData() {
        return mFrameData;
    }

    @Override
    public synchronized void onDestroy() {
        if (null != mSurface) {
            mSurface.release();
            mSurface = null;
        }

        mFrameData = null;

        if (listener != null) {
            listener = null;
        }
    }

    @Override
    public void onPause() {
        // Iterating over a copy lets entries be removed from rxReferences inside the loop.
        for (WeakReference<Disposable> reference : new CopyOnWriteArrayList<>(rxReferences)) {
            Disposable disposable = reference.get();
            if (null != disposable && !disposable.isDisposed()) {
                disposable.dispose();
            }
            rxReferences.remove(reference);
        }
    }

    @Override
    public void onResume() {

    }

    public void setPhotoIVEPlayerListener(PhotoIVEPlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setSurface(SurfaceTexture surface) {
        drawOnSurface = true;
        if (mSurfaceTexture != surface) {
            mSurfaceTexture = surface;
            if (null != mSurface) {
                mSurface.release();
            }
            mSurface = new Surface(mSurfaceTexture);
            // A photo decoded before the surface existed is announced on it now.
            if (mFrameData != null) {
                final Canvas canvas = mSurface.lockCanvas(new Rect(0, 0, 1, 1));
                mSurface.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * onDisplay follows a successful decode and copy; onError follows the last failed retry.
     */
    public interface PhotoIVEPlayerListener {
        void onDisplay();

        void onError(Throwable e);
    }
}

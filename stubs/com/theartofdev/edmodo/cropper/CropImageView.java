// Stand-in for Android-Image-Cropper's CropImageView (not served): shows an image with a crop window and crops it.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Loads an image, shows it in an ImageView and keeps a crop window in the image's own pixels: at
 * first the largest window of the aspect ratio (fixed) centred on the image, moved by dragging
 * it. {@link #getCroppedImage()} cuts that window out of the bitmap.
 */
public class CropImageView extends FrameLayout {

    public enum ScaleType {FIT_CENTER}

    public enum CropShape {RECTANGLE}

    public enum Guidelines {ON_TOUCH}

    /** Told when an image set by {@link #setImageUriAsync(Uri)} has loaded, or failed to. */
    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    /** Told when an asynchronous crop has finished. */
    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /** The result of a crop. */
    public static class CropResult {
    }

    private final ImageView imageView;
    private final Paint windowPaint = new Paint();
    private Bitmap bitmap;
    private final Rect window = new Rect();
    private int aspectX = 1;
    private int aspectY = 1;
    private boolean fixedAspectRatio;
    private boolean showCropOverlay = true;
    private Guidelines guidelines;
    private boolean touching;
    private float lastX;
    private float lastY;
    private OnSetImageUriCompleteListener onSetImageUriCompleteListener;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        windowPaint.setStyle(Paint.Style.STROKE);
        windowPaint.setColor(Color.WHITE);
        windowPaint.setStrokeWidth(3);
        setWillNotDraw(false);
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        onSetImageUriCompleteListener = listener;
    }

    /** Crops are made at once by {@link #getCroppedImage()}; none finishes later to be told of. */
    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
    }

    /** Decodes the image off the UI thread, then shows it and tells the listener. */
    public void setImageUriAsync(final Uri uri) {
        new Thread(() -> {
            Bitmap decoded = null;
            Exception error = null;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(in);
                if (decoded == null) {
                    error = new IllegalArgumentException("Not an image: " + uri);
                }
            } catch (Exception e) {
                error = e;
            }
            final Bitmap image = decoded;
            final Exception failure = error;
            post(() -> {
                if (image != null) {
                    bitmap = image;
                    imageView.setImageBitmap(image);
                    resetWindow();
                }
                if (onSetImageUriCompleteListener != null) {
                    onSetImageUriCompleteListener.onSetImageUriComplete(this, uri, failure);
                }
            });
        }, "crop image load").start();
    }

    public void setScaleType(ScaleType scaleType) {
        imageView.setScaleType(ImageView.ScaleType.valueOf(scaleType.name()));
    }

    /** The window is always a rectangle. */
    public void setCropShape(CropShape cropShape) {
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    /** Sets the aspect ratio (width to height) and fixes it. */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        aspectX = aspectRatioX;
        aspectY = aspectRatioY;
        fixedAspectRatio = true;
        resetWindow();
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        resetWindow();
    }

    /** The window is only moved by one finger; there is no pinch to turn on. */
    public void setMultiTouchEnabled(boolean enabled) {
    }

    public void setShowCropOverlay(boolean show) {
        showCropOverlay = show;
        invalidate();
    }

    /** Loading shows no progress bar. */
    public void setShowProgressBar(boolean show) {
    }

    /** The image is always shown whole, never zoomed. */
    public void setAutoZoomEnabled(boolean enabled) {
    }

    /** The image is always shown whole, never zoomed. */
    public void setMaxZoom(int maxZoom) {
    }

    /** The pixels of the crop window, or null before an image is shown. */
    public Bitmap getCroppedImage() {
        if (bitmap == null || window.isEmpty()) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, window.left, window.top, window.width(), window.height());
    }

    private void resetWindow() {
        if (bitmap == null) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (fixedAspectRatio) {
            if ((long) width * aspectY > (long) height * aspectX) {
                width = height * aspectX / aspectY;
            } else {
                height = width * aspectY / aspectX;
            }
        }
        int left = (bitmap.getWidth() - width) / 2;
        int top = (bitmap.getHeight() - height) / 2;
        window.set(left, top, left + width, top + height);
        invalidate();
    }

    /** Maps image pixels to this view's pixels. */
    private Matrix imageToView() {
        Matrix matrix = new Matrix(imageView.getImageMatrix());
        matrix.postTranslate(imageView.getLeft() + imageView.getPaddingLeft(), imageView.getTop() + imageView.getPaddingTop());
        return matrix;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                break;
            case MotionEvent.ACTION_MOVE:
                float[] delta = {event.getX() - lastX, event.getY() - lastY};
                Matrix viewToImage = new Matrix();
                imageToView().invert(viewToImage);
                viewToImage.mapVectors(delta);
                int dx = Math.max(-window.left, Math.min(bitmap.getWidth() - window.right, Math.round(delta[0])));
                int dy = Math.max(-window.top, Math.min(bitmap.getHeight() - window.bottom, Math.round(delta[1])));
                window.offset(dx, dy);
                break;
            default:
                touching = false;
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        invalidate();
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (bitmap == null || !showCropOverlay) {
            return;
        }
        RectF shown = new RectF(window);
        imageToView().mapRect(shown);
        canvas.drawRect(shown, windowPaint);
        if (guidelines == Guidelines.ON_TOUCH && touching) {
            for (int i = 1; i < 3; i++) {
                float x = shown.left + shown.width() * i / 3;
                float y = shown.top + shown.height() * i / 3;
                canvas.drawLine(x, shown.top, x, shown.bottom, windowPaint);
                canvas.drawLine(shown.left, y, shown.right, y, windowPaint);
            }
        }
    }
}
